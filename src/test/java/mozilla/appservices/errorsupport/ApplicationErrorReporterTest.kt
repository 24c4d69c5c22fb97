/*
 * Checks that registering a reporter a second time leaves only one entry in
 * FfiConverterTypeApplicationErrorReporter.handleMap.
 */
package mozilla.appservices.errorsupport

import org.junit.Assert.assertEquals
import org.junit.Test

class ApplicationErrorReporterTest {
    val reporter = object : ApplicationErrorReporter {
        override fun reportError(typeName: String, message: String) {}
        override fun reportBreadcrumb(message: String, module: String, line: UInt, column: UInt) {}
    }

    @Test
    fun replacingTheReporterFreesTheOldHandle() {
        setApplicationErrorReporter(reporter)
        setApplicationErrorReporter(reporter)
        // Each set call stores a new handle, so this passes only if the first handle is removed
        // once it is replaced.
        assertEquals(1, FfiConverterTypeApplicationErrorReporter.handleMap.size)
    }
}
