#!/bin/bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied to target/, puts their
# classes on the class paths, and has Debian's aapt make R (for the app and each library package)
# and the compiled resources, target/resources.ap_, that Robolectric reads.
set -e
t=target
res=()
pkgs=
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  case $a in $t/aar/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
  done
  if [ $out = $t/classes ]; then
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs=${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
