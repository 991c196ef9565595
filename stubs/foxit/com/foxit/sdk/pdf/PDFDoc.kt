// Stand-in for the Foxit PDF SDK (com.foxit.sdk), which cannot be had here: a PDF document read from its bytes.
package com.foxit.sdk.pdf

import android.graphics.RectF
import com.foxit.sdk.PDFException
import java.io.File

/**
 * A PDF file: checks the header, counts the pages, tells whether it is encrypted, and reads a page's box and URI links
 * from its objects (uncompressed ones: objects inside object streams are not read).
 */
class PDFDoc(val path: String) {

    private val text: String

    init {
        val bytes = File(path).readBytes()
        text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw PDFException("Not a PDF file: $path")
    }

    /** 1 (no password) for a plain file, 2 (user password) for an encrypted one, as in the SDK. */
    val passwordType: Int
        get() = if (text.contains("/Encrypt")) e_PwdUser else e_PwdNoPassword

    /** Number of page objects; falls back to the largest page-tree /Count. */
    val pageCount: Int
        get() {
            val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
            if (pages > 0) return pages
            return Regex("/Count\\s+(\\d+)").findAll(text).map { it.groupValues[1].toInt() }.maxOrNull() ?: 0
        }

    /** The page's /MediaBox (inherited from the page tree where the page has none), in page space. */
    fun getPageMediaBox(pageIndex: Int): RectF? = (resolve(pages.getOrNull(pageIndex)?.get("MediaBox")) as List<*>?)?.let { rect(it) }

    /** The page's link annotations with a URI action: each one's /Rect in page space and its /URI. */
    fun getPageLinks(pageIndex: Int): List<Pair<RectF, String>> {
        val annots = resolve(pages.getOrNull(pageIndex)?.get("Annots")) as List<*>? ?: return emptyList()
        return annots.mapNotNull { annot ->
            val dict = resolve(annot) as Map<*, *>
            val action = resolve(dict["A"]) as Map<*, *>?
            if (dict["Subtype"] != Name("Link") || action?.get("S") != Name("URI")) null
            else Pair(rect(resolve(dict["Rect"]) as List<*>), resolve(action["URI"]) as String)
        }
    }

    private data class Name(val name: String)
    private data class Ref(val num: Int)

    private fun rect(list: List<*>) = list.map { (resolve(it) as Double).toFloat() }.let { RectF(it[0], it[1], it[2], it[3]).apply { sort() } }

    /** The page dictionaries in order, walking the page tree from the trailer's /Root once; /MediaBox is passed down. */
    private val pages: List<Map<*, *>> by lazy {
        val root = Regex("/Root\\s+(\\d+)\\s+\\d+\\s+R").findAll(text).lastOrNull() ?: return@lazy emptyList()
        val catalog = resolve(Ref(root.groupValues[1].toInt())) as Map<*, *>
        fun walk(node: Map<*, *>, box: Any?): List<Map<*, *>> = if (node["Type"] == Name("Pages")) {
            (resolve(node["Kids"]) as List<*>).flatMap { walk(resolve(it) as Map<*, *>, node["MediaBox"] ?: box) }
        } else listOf(if (node.containsKey("MediaBox")) node else node + ("MediaBox" to box))
        walk(resolve(catalog["Pages"]) as Map<*, *>, null)
    }

    /** The object a reference points to (its last definition, as incremental updates append), else the value itself. */
    private fun resolve(value: Any?): Any? {
        if (value !is Ref) return value
        val obj = Regex("(?<![0-9])${value.num}\\s+\\d+\\s+obj(?![A-Za-z])").findAll(text).lastOrNull() ?: return null
        return Parser(obj.range.last + 1).next()
    }

    /** Reads PDF objects from the text: dictionaries (Map by key name), arrays, strings, names, numbers, references. */
    private inner class Parser(var pos: Int) {
        private fun isDelimiter(c: Char) = c.isWhitespace() || c in "()<>[]{}/%"

        private fun skip() {
            while (pos < text.length && (text[pos].isWhitespace() || text[pos] == '\u0000' || text[pos] == '%')) {
                if (text[pos] == '%') while (pos < text.length && text[pos] != '\n' && text[pos] != '\r') pos++ else pos++
            }
        }

        private fun token(): String {
            val start = pos
            while (pos < text.length && !isDelimiter(text[pos])) pos++
            return text.substring(start, pos)
        }

        fun next(): Any? {
            skip()
            return when {
                text.startsWith("<<", pos) -> {
                    pos += 2
                    val map = HashMap<String, Any?>()
                    while (true) {
                        skip()
                        if (text.startsWith(">>", pos)) break
                        map[(next() as Name).name] = next()
                    }
                    pos += 2
                    map
                }
                text[pos] == '[' -> {
                    pos++
                    val list = ArrayList<Any?>()
                    while (true) {
                        skip()
                        if (text[pos] == ']') break
                        list.add(next())
                    }
                    pos++
                    list
                }
                text[pos] == '(' -> literalString()
                text[pos] == '<' -> {
                    val end = text.indexOf('>', pos)
                    val hex = text.substring(pos + 1, end).filter { !it.isWhitespace() }.let { if (it.length % 2 == 1) it + "0" else it }
                    pos = end + 1
                    String(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, Charsets.ISO_8859_1)
                }
                text[pos] == '/' -> {
                    pos++
                    Name(token().replace(Regex("#([0-9A-Fa-f]{2})")) { it.groupValues[1].toInt(16).toChar().toString() })
                }
                else -> {
                    val word = token()
                    val after = pos
                    skip()
                    val generation = token()
                    skip()
                    if (word.toIntOrNull() != null && generation.toIntOrNull() != null && token() == "R") return Ref(word.toInt())
                    pos = after
                    when (word) {
                        "true" -> true
                        "false" -> false
                        "null" -> null
                        else -> word.toDouble()
                    }
                }
            }
        }

        /** A (string) with its escapes and balanced parentheses. */
        private fun literalString(): String {
            val out = StringBuilder()
            var depth = 0
            pos++
            while (true) {
                val c = text[pos++]
                when {
                    c == '(' -> depth++
                    c == ')' && depth-- == 0 -> return out.toString()
                    c == '\\' -> {
                        val e = text[pos++]
                        when {
                            e in "nrtbf" -> out.append("\n\r\t\b\u000c"["nrtbf".indexOf(e)])
                            e in '0'..'7' -> {
                                var code = e - '0'
                                repeat(2) { if (text[pos] in '0'..'7') code = code * 8 + (text[pos++] - '0') }
                                out.append(code.toChar())
                            }
                            e == '\r' -> if (text[pos] == '\n') pos++
                            e != '\n' -> out.append(e)
                        }
                        continue
                    }
                }
                out.append(c)
            }
        }
    }

    companion object {
        const val e_PwdNoPassword = 1
        const val e_PwdUser = 2
    }
}
