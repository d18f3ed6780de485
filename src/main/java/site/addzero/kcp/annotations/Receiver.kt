package site.addzero.kcp.annotations

/**
 * Marks the value parameter meant as the receiver of the generated extension.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Receiver
