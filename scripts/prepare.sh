#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies, compiles the app's and the
# libraries' resources with Debian's aapt2 (R classes + resources.ap_ for Robolectric), checks that every id
# of the first commit's R.java keeps its value, and lays out the sources that are in the build
# (src/main/java less the pom's exclusion list) under target/main-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
JETIFY="core-0.9.6.0 library-1.4.2"   # AARs built on the old support library (material-dialogs, materialprogressbar)
mkdir -p "$T/aars" "$T/classes" "$T/aapt" "$T/generated-sources/aapt"

# 1. AARs: unpack once, compile their resources, put their classes on the class path.
pkgs=()
reszips=()
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aars/$name"
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d" && mkdir -p "$d"
        if [[ " $JETIFY " == *" $name "* ]]; then
            java -cp "$T/jetifier/*" scripts/Jetify.java "$aar" "$T/aars/$name.aar" && aar="$T/aars/$name.aar"
        fi
        unzip -q -o "$aar" -d "$d"
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            aapt2 compile --dir "$d/res" -o "$d/res.zip"
        fi
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$T/classes" 2>/dev/null
        done
        touch "$d/.done"
    fi
    if [ -f "$d/res.zip" ]; then
        pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
        reszips+=("$d/res.zip")
    fi
done

# 2. Resources: Debian's aapt2 links the libraries' resources with the app's (the app's overlay them).
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/aapt" "$T/aapt/app-res.zip" && mkdir -p "$T/generated-sources/aapt"
aapt2 compile --dir src/main/res -o "$T/aapt/app-res.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o "$T/aapt/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --java "$T/generated-sources/aapt" --extra-packages "$extra" --auto-add-overlay \
    --min-sdk-version 24 --target-sdk-version 34 "${assets[@]}" "${reszips[@]}" -R "$T/aapt/app-res.zip"
cp src/main/AndroidManifest.xml "$T/aapt/AndroidManifest.xml"

# 3. The generated R replaces src/main/java/com/selvefen/glo3d/R.java; every id that file gives must keep its value.
perl -e '
    sub ids { my ($f) = @_; my (%v, $c); open my $h, "<", $f or die "$f: $!";
        while (<$h>) { $c = $1 if /class (\w+)\s*\{/; $v{"$c.$1"} = $2 if $c ne "styleable" && /int (\w+)\s*=\s*(0x[0-9a-f]+|\d+);/; }
        $_ = /^0x/ ? hex($_) : $_ + 0 for values %v; return \%v; }
    my ($given, $made) = (ids($ARGV[0]), ids($ARGV[1])); my @bad;
    for (sort keys %$given) { push @bad, "$_: R.java $given->{$_}, aapt " . ($made->{$_} // "missing") if ($made->{$_} // -1) != $given->{$_}; }
    die join("\n", "R ids differ from R.java:", @bad) . "\n" if @bad;
' src/main/java/com/selvefen/glo3d/R.java "$T/generated-sources/aapt/com/selvefen/glo3d/R.java"

# 4. Sources in the build.
rm -rf "$T/main-src" && cp -al src/main/java "$T/main-src"
rm "$T/main-src/com/selvefen/glo3d/R.java"
for p in ${BUILD_EXCLUDED:-}; do rm -rf "$T/main-src/$p"; done

# 5. The native library glo3d (ImageProcessing), loaded by the tests from target/native.
bash scripts/native.sh
