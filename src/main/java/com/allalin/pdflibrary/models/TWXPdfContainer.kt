package com.allalin.pdflibrary.models

import com.foxit.sdk.PDFException
import com.foxit.sdk.pdf.PDFDoc
import java.io.File
import java.io.FileNotFoundException

/** Opens the PDF file at path; throws IOException when there is no file, PDFException when it is no PDF. */
class TWXPdfContainer @Throws(PDFException::class, java.io.IOException::class) constructor(path: String) {

    val doc: PDFDoc

    init {
        if (!File(path).isFile) throw FileNotFoundException(path)
        doc = PDFDoc(path)
    }
}
