package site.addzero.kcp.annotations

/**
 * Marks a top-level function with one value parameter: the plugin adds an extension function of the
 * same name on that parameter's type.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class AddGenerateExtension
