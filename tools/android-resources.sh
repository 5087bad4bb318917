#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs, compiles src/main/res with Debian's aapt,
# checks aapt's ids against the committed R.java, writes the libraries' R classes and
# Robolectric's test_config.properties. Usage: tools/android-resources.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1
APP=src/main/java/com/caltevel/nezalab/agakoti/R.java
stamp=$T/android.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml "$0" $T/aar -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$T/aar-res" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/aapt/gen" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
  "$T/generated-test-resources/com/android/tools"

unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out"; }
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  fi
}
main_aars=$(ls $T/aar/main/*.aar)
for aar in $main_aars; do unpack "$aar" "$T/classes"; done
for aar in $T/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

res_args=(-S src/main/res)
for aar in $main_aars; do
  d=$T/aar-res/$(basename "$aar" .aar)/res
  [ -d "$d" ] && res_args+=(-S "$d")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A src/main/assets \
  -J "$T/aapt/gen" --output-text-symbols "$T/aapt" -F "$T/resources.ap_"

python3 - "$T" "$APP" $main_aars <<'PY'
import os, re, sys
T, app, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
merged = {}
for line in open(os.path.join(T, 'aapt', 'R.txt')):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    merged[(typ, name)] = (kind, value)
wrong = []
typ = None
for line in open(app):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: typ = m.group(1)
    m = re.match(r'\s*public static int (\w+)=(0x[0-9a-f]+);', line)
    if m and int(merged.get((typ, m.group(1)), ('', '0'))[1], 16) != int(m.group(2), 16):
        wrong.append(f'{typ}.{m.group(1)}')
if wrong:
    sys.exit('aapt ids differ from the committed R.java: ' + ', '.join(wrong))
classes = {}
for aar in aars:
    base = os.path.join(T, 'aar-res', os.path.basename(aar)[:-4])
    rtxt = os.path.join(base, 'R.txt')
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0: continue
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(base, 'AndroidManifest.xml')).read()).group(1)
    types = classes.setdefault(pkg, {})
    for line in open(rtxt):
        kind, typ, name, _ = line.rstrip('\n').split(' ', 3)
        if (typ, name) in merged:
            types.setdefault(typ, {})[name] = merged[(typ, name)]
extra = classes.get('androidx.core', {}).get('styleable', {})
if 'ColorStateListItem_lStar' in extra:
    extra['ColorStateListItem_android_lStar'] = extra['ColorStateListItem_lStar']
for pkg, types in classes.items():
    out = [f'package {pkg};', 'public final class R {']
    for typ, names in sorted(types.items()):
        out.append(f'  public static final class {typ} {{')
        for name, (kind, value) in sorted(names.items()):
            if kind == 'int[]':
                out.append(f'    public static int[] {name} = {value};')
            else:
                out.append(f'    public static int {name} = {value};')
        out.append('  }')
    out.append('}')
    d = os.path.join(T, 'generated-sources', 'r', *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(out) + '\n')
PY

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.caltevel.nezalab.agakoti
PROPS
touch "$stamp"
