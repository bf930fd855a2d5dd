// Run by gmavenplus-plugin (goal "execute") in the generate-sources phase of `mvn test`.
// Maven resolves <type>aar</type> dependencies but never puts them on a class path. This script:
//  1. explodes every resolved AAR into target/aar/<groupId>_<artifactId>_<version>/,
//  2. swaps each AAR artifact's file for its classes.jar and marks it "added to class path",
//     so maven-compiler-plugin (compile + testCompile) and surefire see the classes,
//  3. runs Debian's aapt (API 29 framework-res.apk) over src/main/res plus every AAR's res/
//     (after rewriting three aapt2-only idioms), writing the resources apk and the app's R.java,
//     then writes an R.java for every library package from that library's R.txt,
//  4. writes com/android/tools/test_config.properties into target/test-classes so that
//     Robolectric (binary resources mode) loads that apk, the manifest and the assets.
// Bindings provided by gmavenplus: project (MavenProject), session, log.
// Settings (pom <properties> or -D): android.manifest, android.res, android.assets, android.aapt, android.framework.

import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def prop = { String key, String dflt -> session.userProperties.getProperty(key) ?: project.properties.getProperty(key, dflt) }
File base = project.basedir
File target = new File(project.build.directory)
File manifest = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes = new File(base, prop('android.res', 'src/main/res'))
File appAssets = new File(base, prop('android.assets', 'src/main/assets'))
String aapt = prop('android.aapt', 'aapt')
File frameworkRes = new File(prop('android.framework', '/usr/share/android-framework-res/framework-res.apk'))
File aarRoot = new File(target, 'aar')
File genDir = new File(target, 'generated-sources/aapt')
File apk = new File(target, 'android/resources.ap_')
File symbols = new File(target, 'android')

if (!frameworkRes.isFile()) {
    throw new IllegalStateException("${frameworkRes} is missing: apt-get install -y aapt android-framework-res")
}

String manifestPackage(File f) {
    def m = (f.getText('UTF-8') =~ /(?s)<manifest[^>]*?\spackage\s*=\s*"([^"]+)"/)
    return m.find() ? m.group(1) : null
}

void explode(File aar, File dir) {
    File stamp = new File(dir, '.exploded')
    if (stamp.isFile() && stamp.lastModified() >= aar.lastModified()) return
    dir.deleteDir()
    dir.mkdirs()
    new ZipFile(aar).withCloseable { zip ->
        zip.entries().each { e ->
            File out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name} in ${aar}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
    }
    makeAapt1Compatible(new File(dir, 'res'))
    stamp.text = aar.path
}

// AARs are built with aapt2; rewrite the three aapt2-only idioms met in androidx/material res
// into their aapt (v1) equivalents. Meaning is unchanged.
void makeAapt1Compatible(File res) {
    if (!res.isDirectory()) return
    def referenced = new TreeSet<String>()
    def declared = new HashSet<String>()
    res.eachDir { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            String t = f.getText('UTF-8')
            String o = t
            if (d.name == 'values' || d.name.startsWith('values-')) {
                // 1. <id name="x"/> (lifecycle 2.3, savedstate 1.1) -> <item type="id" name="x"/>
                t = t.replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
                // 2. format="..." on a framework attr inside declare-styleable (constraintlayout 2.x)
                t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
                t = t.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
                (t =~ /<item\s+type="id"\s+name="([^"]+)"/).each { declared << it[1] }
                (t =~ /<item\s+name="([^"]+)"\s+type="id"/).each { declared << it[1] }
            }
            (t =~ /"@id\/([A-Za-z0-9_.]+)"/).each { referenced << it[1] }
            if (t != o) f.write(t, 'UTF-8')
        }
    }
    // 3. forward references to ids not yet created with @+id (material timepicker layouts)
    referenced.removeAll(declared)
    if (referenced) {
        File values = new File(res, 'values')
        values.mkdirs()
        new File(values, 'aapt1-ids.xml').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
                referenced.collect { "    <item type=\"id\" name=\"${it}\"/>\n" }.join('') + '</resources>\n', 'UTF-8')
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def libResDirs = []
def libRtxt = new LinkedHashMap<String, List<File>>()   // library package -> its R.txt files
def appPackage = manifestPackage(manifest)
def extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    explode(a.file, dir)
    File classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) throw new IllegalStateException("no classes.jar in ${a}")
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles({ f -> f.name.endsWith('.jar') } as FileFilter)?.each { extraJars << it }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) libResDirs << res
    File rtxt = new File(dir, 'R.txt')
    String pkg = manifestPackage(new File(dir, 'AndroidManifest.xml'))
    // a library needs its own R class only if it has symbols (R.txt not empty)
    if (pkg && pkg != appPackage && rtxt.isFile() && rtxt.length() > 0) libRtxt.computeIfAbsent(pkg, { [] }) << rtxt
}
if (extraJars) {
    // jars inside an AAR's libs/ folder: rare; fail loudly rather than silently leaving them out
    throw new IllegalStateException("AAR libs/*.jar not handled: ${extraJars}")
}

genDir.deleteDir()
genDir.mkdirs()
apk.parentFile.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', frameworkRes.path,
           '-F', apk.path, '-J', genDir.path, '--output-text-symbols', symbols.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libResDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
long t0 = System.currentTimeMillis()
def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
String aaptOut = proc.inputStream.getText('UTF-8')
int rc = proc.waitFor()
if (rc != 0) {
    log.error(aaptOut)
    throw new IllegalStateException("aapt failed (exit ${rc}): ${cmd.join(' ')}")
}
if (aaptOut.trim()) log.warn(aaptOut.trim())

// R classes for the library packages, as the Android Gradle plugin makes them: each holds the
// symbols listed in that library's R.txt, with the ids aapt gave them in the app's table.
// (aapt --extra-packages would also work, but writes the whole table, ~2.3 MB of source, per package.)
def appSymbols = [:]
new File(symbols, 'R.txt').eachLine('UTF-8') { line ->
    def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/)
    if (m.matches()) appSymbols["${m.group(2)}/${m.group(3)}"] = [m.group(1), m.group(4)]
}
int missing = 0
libRtxt.each { pkg, files ->
    def byClass = new TreeMap<String, TreeMap<String, List>>()
    files.each { f ->
        f.eachLine('UTF-8') { line ->
            def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) .*$/)
            if (!m.matches()) return
            def sym = appSymbols["${m.group(2)}/${m.group(3)}"]
            if (sym == null) { missing++; return }
            byClass.computeIfAbsent(m.group(2), { new TreeMap() })[m.group(3)] = sym
        }
    }
    def sb = new StringBuilder("/* Generated by tools/android-aar.groovy from R.txt. */\npackage ${pkg};\n\npublic final class R {\n")
    byClass.each { cls, fields ->
        sb << "    public static final class ${cls} {\n"
        fields.each { name, sym ->
            String value = sym[0] == 'int[]' ? "new int[] ${sym[1]}" : sym[1]
            sb << "        public static final ${sym[0]} ${name} = ${value};\n"
        }
        sb << "    }\n"
    }
    sb << "}\n"
    File out = new File(genDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.setText(sb.toString(), 'UTF-8')
}
if (missing) log.warn("${missing} library R.txt symbols have no resource in the app table (left out)")
log.info("aapt: ${libResDirs.size()} library res dirs, R for ${appPackage} + ${libRtxt.size()} library packages, ${System.currentTimeMillis() - t0} ms")
project.addCompileSourceRoot(genDir.path)
// stand-ins: stubs/app/java is built with the app (ahead of the jars it replaces), stubs/host/java with the tests
project.addCompileSourceRoot(new File(base, 'stubs/app/java').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/host/java').path)

File testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
def cfg = new Properties()
cfg['android_merged_manifest'] = manifest.absolutePath
cfg['android_resource_apk'] = apk.absolutePath
cfg['android_merged_assets'] = appAssets.absolutePath
cfg['android_custom_package'] = appPackage
testConfig.withWriter('UTF-8') { cfg.store(it, 'written by tools/android-aar.groovy') }
