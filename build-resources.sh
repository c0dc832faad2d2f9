#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs (their classes into target/classes), links
# the app's and the AARs' resources with aapt into target/resources.ap_ and compiles the R classes.
# Usage: build-resources.sh AAR[:AAR...] FRAMEWORK_RES_APK
set -euo pipefail
out=target
mkdir -p $out/aar $out/classes $out/r
res=() pkgs=()
IFS=: read -ra aars <<<"$1"
for aar in "${aars[@]}"; do
  dir=$out/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt v1 can't read <id name=...>.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res "${res[@]}" \
  -J $out/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $out/resources.ap_
javac -nowarn -d $out/classes $(find $out/r -name R.java)
