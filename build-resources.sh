#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar and target/test-aar, runs
# Debian's aapt over the app's and the libraries' resources into target/resources.ap_ (the table
# Robolectric loads), and puts the libraries' classes and R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"

res_dirs=()
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
unzip -qo target/test-aar/monitor.aar classes.jar -d target/test-aar
unzip -qo target/test-aar/classes.jar -d target/test-classes

# aapt 1 knows neither <id name=…/> nor the API 31 attributes of core-splashscreen and core.
find target/aar -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
rm -rf target/aar/core-splashscreen/res/values-v31
sed -i '/<attr name="android:lStar"\/>/d' target/aar/core/res/values/values.xml

rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_

# The app's own R class is src/main/java/com/selrilix/game/R.java.
rm target/generated-sources/r/com/selrilix/game/R.java
javac -d target/classes $(find target/generated-sources/r -name R.java)
