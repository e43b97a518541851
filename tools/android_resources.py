#!/usr/bin/env python3
"""Build step run by Maven (generate-sources) from the project root: the Android part that Maven lacks.
1. Unpacks the AndroidX/material libraries that dependency:copy put in target/aar: their classes go to
   target/classes, their res/ to target/res/<name>, rewritten for Debian's aapt 10.
2. Runs aapt for the app's and the libraries' R classes and the resources apk.
3. Writes the test config that tells Robolectric where the manifest and the resources apk are."""
import glob, os, re, shutil, subprocess, zipfile

TARGET = 'target'
AAR = f'{TARGET}/aar'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'partisan.weforge.xyz.pulse'


def unpack_classes(jar, classes=f'{TARGET}/classes'):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('module-info.class') or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', name):
                continue
            z.extract(name, classes)


def readable_res(src, dst):
    """Copies a library's res/ in a form that aapt 10 (API 29) reads."""
    macros = {}
    for path in glob.glob(f'{src}/values*/*.xml'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
            macros[name] = value
    for folder in os.listdir(src):
        if re.search(r'-v([3-9]\d)(-|$)', folder):
            continue
        os.makedirs(f'{dst}/{folder}', exist_ok=True)
        for file in os.listdir(f'{src}/{folder}'):
            path = f'{src}/{folder}/{file}'
            if not file.endswith('.xml'):
                shutil.copy(path, f'{dst}/{folder}/{file}')
                continue
            text = open(path).read()
            text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<declare-styleable.*?</declare-styleable>', unique_attrs, text, flags=re.S)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(f'{dst}/{folder}/{file}', 'w').write(text)


def unique_attrs(match):
    seen = set()

    def once(attr):
        name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return attr.group(0)
    return re.sub(r'<attr\b[^>]*/>', once, match.group(0))


def unpack_libraries():
    stamp = f'{AAR}/.unpacked'
    if os.path.exists(stamp):
        return
    os.makedirs(f'{TARGET}/classes', exist_ok=True)
    for archive in sorted(glob.glob(f'{AAR}/*.jar')):
        unpack_classes(archive)
    for archive in sorted(glob.glob(f'{AAR}/*.aar')):
        name = os.path.basename(archive)[:-4]
        out = f'{AAR}/{name}'
        with zipfile.ZipFile(archive) as z:
            z.extractall(out)
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                unpack_classes(jar)
        if os.path.isdir(f'{out}/res'):
            readable_res(f'{out}/res', f'{TARGET}/res/{name}')
    for archive in glob.glob(f'{AAR}/test/*.aar'):
        with zipfile.ZipFile(archive) as z:
            z.extract('classes.jar', archive[:-4])
        unpack_classes(f'{archive[:-4]}/classes.jar', f'{TARGET}/test-classes')
    open(stamp, 'w').close()


def library_packages():
    packages = []
    for manifest in sorted(glob.glob(f'{AAR}/*/AndroidManifest.xml')):
        r_txt = os.path.join(os.path.dirname(manifest), 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(re.search(r'package="([^"]+)"', open(manifest).read()).group(1))
    return packages


def run_aapt():
    r_dir = f'{TARGET}/generated-sources/r'
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-S', 'src/main/res']
    for res in sorted(glob.glob(f'{TARGET}/res/*')):
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '--extra-packages', ':'.join(library_packages()),
                '-J', r_dir, '-F', f'{TARGET}/resources.ap_']
    subprocess.run(command, check=True)
    # core's ColorStateListInflaterCompat reads the android:lStar index that aapt 10 cannot know.
    for r_java in glob.glob(f'{r_dir}/**/R.java', recursive=True):
        text = open(r_java).read()
        text = re.sub(r'(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)',
                      r'\1\n        public static final int ColorStateListItem_android_lStar = \2;', text)
        open(r_java, 'w').write(text)


def write_test_config():
    folder = f'{TARGET}/test-classes/com/android/tools'
    os.makedirs(folder, exist_ok=True)
    with open(f'{folder}/test_config.properties', 'w') as out:
        out.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                  f'android_resource_apk={os.path.abspath(TARGET + "/resources.ap_")}\n'
                  f'android_custom_package={APP_PACKAGE}\n')


unpack_libraries()
run_aapt()
write_test_config()
