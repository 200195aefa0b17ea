#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar and
# links Capacitor's, the AARs' and the app's resources with aapt2 into target/resources.ap_.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/flat $t/assets $t/shim
mkdir -p $t/aar-x $t/flat $t/assets $t/shim/res/values $t/generated-sources/aapt $t/classes $t/test-classes
cp -r $cap/assets/. $t/assets/
pkgs=""
for scope in compile runtime test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        x=$t/aar-x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        [ $scope = test ] && continue
        [ -n "$(ls -A "$x"/res 2>/dev/null)" ] && aapt2 compile --dir "$x"/res -o $t/flat/$(basename "$x").zip
        [ -s "$x"/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml)"
        [ -d "$x"/assets ] && cp -r "$x"/assets/. $t/assets/
    done
done
cp -r src/main/assets/. $t/assets/

# androidx.core uses android:attr/lStar (API 31), which Debian's framework-res lacks: a link-only shim
echo '<manifest package="android"/>' > $t/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/shim/res/values/lstar.xml
aapt2 compile --dir $t/shim/res -o $t/shim/res.zip
aapt2 link -x -o $t/shim/shim.apk --manifest $t/shim/AndroidManifest.xml $t/shim/res.zip

aapt2 compile --dir $cap/res -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/app-res.zip
aapt2 link -o $t/resources.ap_ --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I $t/shim/shim.apk -A $t/assets \
    --auto-add-overlay $t/flat/*.zip -R $t/app-res.zip \
    --java $t/generated-sources/aapt --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
