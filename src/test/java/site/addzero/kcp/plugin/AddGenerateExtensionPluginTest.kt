/*
 * Checks the plugin end to end with the real JVM compiler in a temporary directory. compileLib
 * compiles annotated library code with the plugin into dir/lib; callers are then compiled without
 * it, with lib on the classpath, so each test compiles its library first.
 */
package site.addzero.kcp.plugin

import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import java.io.File
import java.net.URLClassLoader
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class AddGenerateExtensionPluginTest {
    private val dir = createTempDirectory().toFile()
    private val lib = File(dir, "lib")

    // Compiles one file in the real compiler; the library is compiled with the built plugin, callers against it without.
    private fun compile(name: String, source: String, vararg args: String): ExitCode {
        val file = File(dir, "$name.kt").apply { writeText(source) }
        // Appending lib lets callers resolve the library's compiled declarations.
        val classpath = System.getProperty("java.class.path") + File.pathSeparator + lib
        return K2JVMCompiler().exec(System.err, file.path, "-d", File(dir, name).path, "-classpath", classpath, "-no-stdlib", *args)
    }

    private fun compileLib(source: String) =
        assertEquals(ExitCode.OK, compile("lib", "import site.addzero.kcp.annotations.*\n$source", "-Xplugin=target/classes"))

    @Test
    fun annotatedFunctionGetsCallableExtension() {
        // Covers a default argument, a suspend function and a generic parameter.
        compileLib("@AddGenerateExtension fun shout(s: String = \"\") = s.uppercase() + \"!\"\n" +
            "@AddGenerateExtension suspend fun pause(s: String) = s\n" +
            "@AddGenerateExtension fun <T : CharSequence> firstOf(list: List<T>): T = list[0]")
        assertEquals(ExitCode.OK, compile("caller", "fun call() = \"hi\".shout() + listOf(\"a\").firstOf()"))
        val loader = URLClassLoader(arrayOf(File(dir, "caller").toURI().toURL(), lib.toURI().toURL()), javaClass.classLoader)
        // shout on "hi" gives "HI!" and firstOf on listOf("a") gives "a", so call returns "HI!a".
        assertEquals("HI!a", loader.loadClass("CallerKt").getMethod("call").invoke(null))
    }

    @Test
    fun onlyAnnotatedSingleParameterFunctionsGetExtension() {
        // pair has two parameters, so a call with only the receiver must not compile even with
        // @Receiver; plain lacks the annotation.
        compileLib("@AddGenerateExtension fun pair(@Receiver a: String, b: Int) = a + b\nfun plain(s: String) = s")
        assertEquals(ExitCode.COMPILATION_ERROR, compile("callerPair", "fun call() = \"x\".pair()"))
        assertEquals(ExitCode.COMPILATION_ERROR, compile("callerPlain", "fun call() = \"x\".plain()"))
    }
}
