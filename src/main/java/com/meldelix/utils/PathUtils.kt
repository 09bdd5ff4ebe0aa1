package com.meldelix.utils

import java.io.File

object PathUtils {

    /**
     * Returns "" when there are no arguments. Empty parts are dropped, then the rest are joined
     * with File.separator. For example, ("a/", "/b/", "/c") gives "a/b/c".
     */
    fun constructFilePath(vararg paths: String): String {
        if (paths.isEmpty()) {
            return ""
        }
        // Only keep parts that are not empty
        val filterParts = paths.filter { it.isNotEmpty() }
        // Trim each part appropriately based on its position:
        // the first only at its end, the last only at its start, the others on both sides.
        val trimmedParts = filterParts.mapIndexed { index, part ->
            when (index) {
                0 -> part.trimEnd(File.separatorChar, ' ')
                paths.lastIndex -> part.trimStart(File.separatorChar, ' ')
                else -> part.trim(File.separatorChar, ' ')
            }
        }
        return trimmedParts.joinToString(File.separator);
    }

    fun extraFileDir(url: String): String {
        // When there is no separator, the result is "". Otherwise the directory keeps a trailing
        // "/". For example, "x/y/z.png" gives "x/y/".
        val fileDir = url.substringBeforeLast(File.separator, "")

        if (fileDir.isNotEmpty()) {
            return "$fileDir/"
        }
        return ""
    }

    fun extraFilename(url: String): String {
        // With no separator in the input, the whole input is returned.
        return url.substringAfterLast(File.separator)
    }

    fun removeDelimiterPrefix(path: String): String {
        // Separators are stripped first and then whitespace, so "/ a" becomes "a" but " /a"
        // becomes "/a".
        return path.trimStart(File.separatorChar).trimStart()
    }

    fun removeDelimiterSuffix(path: String): String {
        return path.trimEnd(File.separatorChar).trimEnd()
    }
}
