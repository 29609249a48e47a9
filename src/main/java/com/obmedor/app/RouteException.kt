/*
 * Exception that carries only a message, with no cause or extra fields.
 */
package com.obmedor.app

class RouteException(message: String) : Exception(message)
