/*
 * Holds a named group of ImportChoice entries; either field left out of the input decodes to its
 * default.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class ImportGroup(val name: String = "", val choices: List<ImportChoice> = emptyList())
