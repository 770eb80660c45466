# Unpacks each AAR that Maven copied into target/aar, puts its classes into target/classes and makes,
# with Debian's aapt, the R classes (target/r) and the resource apk that Robolectric reads.
set -e
cd target
mkdir -p classes r
res=""
for a in aar/*.aar; do
    d=${a%.aar}
    mkdir -p $d
    (cd $d && jar xf ../$(basename $a))
    (cd classes && jar xf ../$d/classes.jar)
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -J r -F wallpapers.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material
