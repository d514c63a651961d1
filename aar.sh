#!/usr/bin/env bash
# Run by pom.xml (generate-sources) with the AAR files the build uses: unpacks each into target/aar/,
# puts its classes in target/classes, makes R and target/app.apk with Debian's aapt, compiles R.
set -e
res= pkgs=
for a; do
  d=target/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  # aapt v1 reads neither <id> tags nor core's android:lStar (API 31)
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p target/r
aapt p -fm --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res --extra-packages "${pkgs#:}" -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name '*.java')
