// Stand-in for the Foxit PDF SDK (com.foxit.sdk), which cannot be had here: its PDFException.
package com.foxit.sdk

/** Error raised when a PDF cannot be read. */
class PDFException(message: String?) : Exception(message)
