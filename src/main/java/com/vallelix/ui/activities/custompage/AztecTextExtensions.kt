package com.vallelix.ui.activities.custompage

import org.wordpress.aztec.AztecText

/** Shows the page's HTML. */
fun AztecText.setHtml(html: String) = fromHtml(html)
