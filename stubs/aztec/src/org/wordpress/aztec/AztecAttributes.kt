// Stand-in for WordPress Aztec's AztecAttributes (the library is not served): the attributes of a
// tapped image or video, read by name.
package org.wordpress.aztec

import org.xml.sax.helpers.AttributesImpl

class AztecAttributes : AttributesImpl() {
    fun setValue(name: String, value: String) {
        val index = getIndex(name)
        if (index < 0) addAttribute("", name, name, "string", value) else setValue(index, value)
    }
}
