#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies, compiles the app's and the
# libraries' resources with Debian's aapt (R classes + resources.ap_ for Robolectric), checks that every id
# of the first commit's R.java keeps its value, and lays out the sources that are in the build
# (src/main/java less the pom's exclusion list) under target/main-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
JETIFY="core-0.9.6.0 library-1.4.2"   # AARs built on the old support library (material-dialogs, materialprogressbar)
mkdir -p "$T/aars" "$T/classes" "$T/aapt" "$T/generated-sources/aapt"

# 1. AARs: unpack once, apply the three text fixes aapt1 needs, put their classes on the class path.
pkgs=()
resdirs=()
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aars/$name"
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d" && mkdir -p "$d"
        if [[ " $JETIFY " == *" $name "* ]]; then
            java -cp "$T/jetifier/*" scripts/Jetify.java "$aar" "$T/aars/$name.aar" && aar="$T/aars/$name.aar"
        fi
        unzip -q -o "$aar" -d "$d"
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
                's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
                 s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
                 s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g'
            find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
        fi
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$T/classes"
        done
        touch "$d/.done"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
        resdirs+=(-S "$d/res")
    fi
done

# 2. Resources: app res first (the leftmost -S wins), then the libraries'.
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/aapt" && mkdir -p "$T/generated-sources/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$FRAMEWORK" "${assets[@]}" \
    -J "$T/generated-sources/aapt" --output-text-symbols "$T/aapt" --extra-packages "$extra" \
    -F "$T/aapt/resources.ap_"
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
