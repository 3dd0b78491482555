package website.orderapp.core.ui

/** A resource's data, last error, loading flag, and a reload trigger. */
class Live<T>(
    val data: T?,
    val error: String?,
    val loading: Boolean,
    val reload: () -> Unit,
)
