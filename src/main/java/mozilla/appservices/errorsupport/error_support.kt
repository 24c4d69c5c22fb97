/*
 * Binds the native error_support library through JNA so Kotlin code can register an
 * ApplicationErrorReporter with it. The library loads on first use of UniffiLib.INSTANCE, and the
 * loaded library is passed to uniffiCallbackInterfaceApplicationErrorReporter.register at that
 * point. setApplicationErrorReporter turns the reporter into a numeric handle kept in a shared map
 * and sends only that number across. The string and unsigned-int converters move values between
 * native buffers and Kotlin types.
 */
package mozilla.appservices.errorsupport

import com.sun.jna.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * JNA lays out fields in the FieldOrder given, so capacity, len and data must stay in this order
 * to match the native buffer.
 */
@Structure.FieldOrder("capacity", "len", "data")
internal open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null
    class ByValue : RustBuffer(), Structure.ByValue
}

@Structure.FieldOrder("code", "error_buf")
internal class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
}

internal interface UniffiCallbackInterfaceApplicationErrorReporterMethod0 : Callback {
    fun callback(uniffiHandle: Long, typeName: RustBuffer.ByValue, message: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceApplicationErrorReporterMethod1 : Callback {
    fun callback(uniffiHandle: Long, message: RustBuffer.ByValue, module: RustBuffer.ByValue, line: Int, column: Int, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

/**
 * Each field is a JNA callback that native code calls through, and the order must match the native
 * table; UniffiByValue passes the table by value.
 */
@Structure.FieldOrder("reportError", "reportBreadcrumb", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceApplicationErrorReporter(
    @JvmField var reportError: UniffiCallbackInterfaceApplicationErrorReporterMethod0,
    @JvmField var reportBreadcrumb: UniffiCallbackInterfaceApplicationErrorReporterMethod1,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree,
) : Structure() {
    class UniffiByValue(reportError: UniffiCallbackInterfaceApplicationErrorReporterMethod0, reportBreadcrumb: UniffiCallbackInterfaceApplicationErrorReporterMethod1, uniffiFree: UniffiCallbackInterfaceFree) : UniffiVTableCallbackInterfaceApplicationErrorReporter(reportError, reportBreadcrumb, uniffiFree), Structure.ByValue
}

internal interface UniffiLib : Library {
    companion object {
        /**
         * Loading happens once, on first access, and register runs before any caller gets
         * INSTANCE.
         */
        val INSTANCE = Native.load("error_support", UniffiLib::class.java).also {
            uniffiCallbackInterfaceApplicationErrorReporter.register(it)
        }
    }
    fun uniffi_error_support_fn_init_callback_vtable_applicationerrorreporter(vtable: UniffiVTableCallbackInterfaceApplicationErrorReporter)
    fun uniffi_error_support_fn_func_set_application_error_reporter(errorReporter: Long, uniffiCallStatus: UniffiRustCallStatus)
    fun ffi_error_support_rustbuffer_alloc(size: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
}

interface ApplicationErrorReporter {
    fun reportError(typeName: String, message: String)

    fun reportBreadcrumb(message: String, module: String, line: UInt, column: UInt)
}

fun setApplicationErrorReporter(errorReporter: ApplicationErrorReporter) {
    UniffiLib.INSTANCE.uniffi_error_support_fn_func_set_application_error_reporter(FfiConverterTypeApplicationErrorReporter.lower(errorReporter), UniffiRustCallStatus())
}

internal object FfiConverterTypeApplicationErrorReporter {
    val handleMap = ConcurrentHashMap<Long, ApplicationErrorReporter>()
    private val counter = AtomicLong() // 0 means no handle
    /**
     * Each call hands out the next number, starting at 1, and stores the reporter in handleMap
     * under it, so registering the same object twice yields two handles.
     */
    fun lower(value: ApplicationErrorReporter): Long = counter.incrementAndGet().also { handleMap[it] = value }
}

internal object FfiConverterString {
    /**
     * A null data pointer gives an empty string; otherwise len bytes are read from offset 0 and
     * decoded as UTF-8.
     */
    fun lift(value: RustBuffer.ByValue): String = value.data?.getByteArray(0, value.len.toInt())?.decodeToString() ?: ""
    fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.encodeToByteArray()
        // The buffer is allocated for exactly the encoded size, then filled and given that len;
        // for example "hé" encodes to 3 bytes, so len is 3.
        return UniffiLib.INSTANCE.ffi_error_support_rustbuffer_alloc(bytes.size.toLong(), UniffiRustCallStatus()).apply {
            data?.write(0, bytes, 0, bytes.size)
            len = bytes.size.toLong()
        }
    }
}

internal object FfiConverterUInt {
    /**
     * Reinterprets the same 32 bits, so -1 from native code becomes 4294967295.
     */
    fun lift(value: Int): UInt = value.toUInt()
}
