package com.vallelix.controller.message

/** Marks the text of a mention of the user [eid] in a composed message body. */
class MentionSpan(val eid: String)
