/*
 * Wraps SQL that begins with "WITH " in SELECT * FROM (...); other SQL passes through unchanged.
 */
package org.minerix.launcher

internal object CatalogueReadSql {
    fun prepare(sql: String): String =
        if (sql.startsWith("WITH ")) "SELECT * FROM ($sql)" else sql
}
