#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes.jar into target/classes, test AARs into target/test-classes), then links
# src/main/res with their res/ through Debian's aapt into target/app.apk, writing the R classes of
# the AAR packages; the app's own R.java is committed.
set -eu
cd target
mkdir -p classes test-classes generated-sources/aapt
res=() packages=()
for aar in aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [[ $aar == aar/test/* ]]; then
    unzip -qo "$dir/classes.jar" -d test-classes -x 'META-INF/*'
    continue
  fi
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor a format on an android: attr in a declare-styleable.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J generated-sources/aapt \
  --custom-package "${packages[0]}" --extra-packages "$extra"
