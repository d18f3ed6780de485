/*
 * Annotated one-parameter function from which the plugin generates a String extension.
 */
import site.addzero.kcp.annotations.AddGenerateExtension

@AddGenerateExtension
fun shout(text: String) = text.uppercase() + "!"
