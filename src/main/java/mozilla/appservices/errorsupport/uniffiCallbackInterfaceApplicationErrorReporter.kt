/*
 * Bridges calls from Rust into a Kotlin application error reporter. Each callback looks up the
 * Kotlin object by handle in FfiConverterTypeApplicationErrorReporter.handleMap, converts the Rust
 * buffers into Kotlin values and calls the matching method. The three callbacks are grouped into a
 * vtable, which register must pass to the library before Rust can call them. uniffiFree removes a
 * handle once Rust releases it.
 */
package mozilla.appservices.errorsupport

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceApplicationErrorReporter {
    internal object reportError : UniffiCallbackInterfaceApplicationErrorReporterMethod0 {
        override fun callback(
            uniffiHandle: Long,
            typeName: RustBuffer.ByValue,
            message: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup sits outside the try, so only exceptions thrown by the reporter itself
            // are written into the call status.
            val uniffiObj = FfiConverterTypeApplicationErrorReporter.handleMap.get(uniffiHandle)!!
            try {
                uniffiObj.reportError(
                    FfiConverterString.lift(typeName),
                    FfiConverterString.lift(message),
                )
            } catch (e: Exception) {
                // Code 2 reports an unexpected error, with the exception text lowered into
                // error_buf; uniffiOutReturn stays untouched because nothing is returned.
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object reportBreadcrumb : UniffiCallbackInterfaceApplicationErrorReporterMethod1 {
        override fun callback(
            uniffiHandle: Long,
            message: RustBuffer.ByValue,
            module: RustBuffer.ByValue,
            line: Int,
            column: Int,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeApplicationErrorReporter.handleMap.get(uniffiHandle)!!
            try {
                // Line and column arrive as signed Int values and are lifted as unsigned.
                uniffiObj.reportBreadcrumb(
                    FfiConverterString.lift(message),
                    FfiConverterString.lift(module),
                    FfiConverterUInt.lift(line),
                    FfiConverterUInt.lift(column),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Once removed, later callbacks that use this handle fail at the lookup.
            FfiConverterTypeApplicationErrorReporter.handleMap.remove(handle)
        }
    }

    /**
     * The callbacks are passed in the order this constructor takes them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceApplicationErrorReporter.UniffiByValue(
        reportError,
        reportBreadcrumb,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_error_support_fn_init_callback_vtable_applicationerrorreporter(vtable)
    }
}
