/*
 * Registers the IR pass that adds extension wrappers for annotated single-parameter top-level
 * functions whenever this compiler plugin is loaded.
 */
package site.addzero.kcp.plugin

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration

@OptIn(ExperimentalCompilerApi::class)
class AddGenerateExtensionPlugin : CompilerPluginRegistrar() {
    /**
     * Lets the plugin load under the K2 frontend.
     */
    override val supportsK2: Boolean = true
    override val pluginId = "site.addzero.AddGenerateExtensionPlugin"

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        // The IR extension keeps no fields.
        IrGenerationExtension.registerExtension(AddGenerateExtensionIrExtension())
    }
}
