// Stand-in for the Gemini SDK response type (not served here): holds the reply text.
package com.google.ai.client.generativeai.type

/**
 * Only text exists here; the SDK's response carries candidates and prompt feedback and derives
 * text from them.
 */
class GenerateContentResponse(val text: String?)
