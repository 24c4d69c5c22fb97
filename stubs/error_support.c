/* Stand-in for the Rust error_support library. */
#include <stdlib.h>

typedef struct { long capacity, len; void *data; } RustBuffer;

void (**vtable)(long); /* [2] is uniffiFree */
long reporter;

void uniffi_error_support_fn_init_callback_vtable_applicationerrorreporter(void (**v)(long)) { vtable = v; }

void uniffi_error_support_fn_func_set_application_error_reporter(long handle, void *status) {
    if (reporter) vtable[2](reporter);
    reporter = handle;
}

RustBuffer ffi_error_support_rustbuffer_alloc(long size, void *status) {
    return (RustBuffer) { size, 0, malloc(size) };
}
