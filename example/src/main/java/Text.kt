import site.addzero.kcp.annotations.AddGenerateExtension

// The generated String.shout() takes the JVM name shout, so this function needs another one.
@AddGenerateExtension
@JvmName("shoutImpl")
fun shout(text: String) = text.uppercase() + "!"
