package site.addzero.kcp.plugin

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.DescriptorVisibilities
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irCallConstructor
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.builders.declarations.buildFun
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.util.copyTo
import org.jetbrains.kotlin.ir.util.copyTypeParametersFrom
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.isSuspend
import org.jetbrains.kotlin.ir.util.parentClassOrNull
import org.jetbrains.kotlin.ir.util.remapTypeParameters
import org.jetbrains.kotlin.name.JvmStandardClassIds

import site.addzero.kcp.annotations.AddGenerateExtension
import site.addzero.kcp.annotations.Receiver

class AddGenerateExtensionIrExtension : IrGenerationExtension {

    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        val irFactory = pluginContext.irFactory
        // Only top-level functions of each file are scanned. An annotation matches when the class
        // owning its constructor has the same fully qualified name as AddGenerateExtension.
        moduleFragment.files.forEach { file ->
            val annotatedFunctions = file.declarations
                .filterIsInstance<IrFunction>()
                .filter { fn ->
                    fn.annotations.any { anno ->
                        anno.symbol.owner.parentClassOrNull?.fqNameWhenAvailable?.asString() ==
                            AddGenerateExtension::class.qualifiedName
                    }
                }

            annotatedFunctions.forEach { fn ->
                val params = fn.valueParameters
                val receiverCandidates = params.filter { p ->
                    p.annotations.any { anno ->
                        anno.symbol.owner.parentClassOrNull?.fqNameWhenAvailable?.asString() ==
                            Receiver::class.qualifiedName
                    }
                }

                // Only single-parameter functions get an extension wrapper; that parameter becomes the receiver.
                if (params.size != 1) return@forEach
                // With exactly one value parameter, that parameter is the receiver even when it
                // lacks @Receiver.
                val receiverParam = params.first()

                val extensionFn = irFactory.buildFun {
                    name = fn.name
                    returnType = fn.returnType
                    isSuspend = fn.isSuspend
                }
                extensionFn.parent = file
                extensionFn.visibility = DescriptorVisibilities.PUBLIC
                extensionFn.isInline = fn.isInline
                extensionFn.isExternal = false
                // A generic function lends its type parameters to the wrapper, which must use its own copies.
                extensionFn.copyTypeParametersFrom(fn)
                extensionFn.returnType = fn.returnType.remapTypeParameters(fn, extensionFn)

                // The parameter is copied onto the wrapper as its extension receiver, so the
                // wrapper has no value parameters. A receiver can't have a default value.
                extensionFn.extensionReceiverParameter = receiverParam.copyTo(extensionFn, defaultValue = null)

                // Body delegates to the original function, passing the receiver as its argument.
                val builder = DeclarationIrBuilder(pluginContext, extensionFn.symbol)
                // On the JVM the wrapper would clash with the function it wraps, so it gets its own JVM name.
                val jvmName = pluginContext.finderForSource(file).findConstructors(JvmStandardClassIds.JVM_NAME_CLASS_ID).single()
                extensionFn.annotations += builder.irCallConstructor(jvmName, emptyList()).apply {
                    putValueArgument(0, builder.irString("${fn.name}Extension"))
                }
                extensionFn.body = builder.irBlockBody {
                    val call = irCall(fn.symbol)
                    extensionFn.typeParameters.forEach { call.putTypeArgument(it.index, it.defaultType) }
                    // Index 0 always exists, because the size check above allows only
                    // single-parameter functions.
                    call.putValueArgument(0, irGet(extensionFn.extensionReceiverParameter!!))
                    +irReturn(call)
                }

                // Adding to file.declarations here does not disturb the loop, which iterates the
                // separate filtered list.
                file.declarations.add(extensionFn)
                // Without this the wrapper is missing from the class metadata, so other modules can't call it.
                pluginContext.metadataDeclarationRegistrar.registerFunctionAsMetadataVisible(extensionFn)
            }
        }
    }
}
