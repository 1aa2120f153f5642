#!/usr/bin/env python3
"""Resources of the build, run by Maven in generate-sources (pom.xml).

Opens the AARs that Maven copied to target/aars: their classes go to target/classes (the class path of
kotlinc, javac and the tests), their res is rewritten for Debian's aapt (v1, API 29) and linked with
src/main/res and src/main/assets into target/app.apk, with the R classes in target/generated-sources/r.
Robolectric finds the APK through com/android/tools/test_config.properties on the test class path.
Usage: tools/aapt.py FRAMEWORK_RES_APK
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = sys.argv[1]
PAQUETES_PROPIOS = ['net.drateto.tecnosisasyncpay', 'es.dniedroidfnmt']
R_COMETIDO = 'androidx.cardview'  # its R is the committed src/main/java/androidx/cardview/R.java


def abrir_aar(aar, salida):
    """Classes of the AAR into target/classes, its rewritten res into salida/res; returns its package."""
    with zipfile.ZipFile(aar) as z:
        paquete = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        if os.path.exists(salida + '/paquete'):
            return paquete
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as jar:
                    for c in jar.namelist():
                        if not c.endswith('/') and not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', c):
                            jar.extract(c, T + '/classes')
        archivos = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        macros = {}
        for n in archivos:
            if '/values' in n:
                texto = z.read(n).decode('utf-8')
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', texto):
                    macros[m.group(1)] = m.group(2)
                for m in re.finditer(r'<dimen name="([^"]+)">-?[0-9.]+%</dimen>', texto):
                    macros['%' + m.group(1)] = '@fraction/' + m.group(1)
        for n in archivos:
            carpeta = n.split('/')[1]
            v = re.search(r'-v(\d+)', carpeta)
            if v and int(v.group(1)) > 29:
                continue
            datos = z.read(n)
            if n.endswith('.xml'):
                datos = reescribir(datos.decode('utf-8'), carpeta.startswith('values'), macros).encode('utf-8')
            os.makedirs(os.path.dirname(salida + '/' + n), exist_ok=True)
            with open(salida + '/' + n, 'wb') as f:
                f.write(datos)
    os.makedirs(salida, exist_ok=True)
    with open(salida + '/paquete', 'w') as f:
        f.write(paquete)
    return paquete


def reescribir(xml, valores, macros):
    """What aapt v1 does not take: <id> tags, @id/ refs, re-declared android: attrs with a format,
    android:lStar (API 31), <macro>, percent dimens."""
    for _ in range(3):
        xml = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), xml)
    xml = re.sub(r'@dimen/([A-Za-z0-9_.]+)', lambda m: macros.get('%' + m.group(1), m.group(0)), xml)
    if valores:
        xml = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', xml)
        xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
        xml = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', xml)
        xml = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), xml)
        xml = re.sub(r'<attr name="android:lStar"\s*/>', '', xml)
        xml = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', xml)
    else:
        xml = xml.replace('@id/', '@+id/')
        if 'android:lStar' in xml:
            xml = xml.replace('android:lStar', 'app:lStar')
            if 'xmlns:app=' not in xml:
                xml = re.sub(r'(<[A-Za-z-]+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', xml, count=1)
    return xml


def main():
    dirs_res, paquetes = ['src/main/res'], list(PAQUETES_PROPIOS)
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        salida = T + '/aar/' + os.path.basename(aar)[:-4]
        paquete = abrir_aar(aar, salida)
        if os.path.isdir(salida + '/res'):
            dirs_res.append(salida + '/res')
        if paquete != R_COMETIDO and paquete not in paquetes:
            paquetes.append(paquete)
    gen = T + '/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    orden = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
             '-I', FRAMEWORK, '-J', gen, '-F', T + '/app.apk', '--extra-packages', ':'.join(paquetes)]
    if os.path.isdir('src/main/assets'):
        orden += ['-A', 'src/main/assets']
    for d in dirs_res:
        orden += ['-S', d]
    subprocess.run(orden, check=True)
    for r in glob.glob(gen + '/**/R.java', recursive=True):
        with open(r) as f:
            texto = f.read()
        m = re.search(r'public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);', texto)
        if m and 'ColorStateListItem_android_lStar' not in texto:
            texto = texto.replace(m.group(0), m.group(0) + '\n        public static %sint ColorStateListItem_android_lStar = %s;'
                                  % (m.group(1) or '', m.group(2)))
            with open(r, 'w') as f:
                f.write(texto)
    base = os.path.abspath('.')
    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write('android_merged_manifest=%s/src/main/AndroidManifest.xml\n' % base)
        f.write('android_merged_resources=%s/src/main/res\n' % base)
        f.write('android_merged_assets=%s/src/main/assets\n' % base)
        f.write('android_resource_apk=%s/%s/app.apk\n' % (base, T))
        f.write('android_custom_package=es.talnetor.movil\n')


main()
