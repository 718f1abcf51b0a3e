/*
 * Stand-in for the ARCore device SDK (no registry serves it): the exceptions that the app catches.
 */
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)
class UnavailableArcoreNotInstalledException : UnavailableException()
class UnavailableApkTooOldException : UnavailableException()
class UnavailableSdkTooOldException : UnavailableException()
class UnavailableDeviceNotCompatibleException : UnavailableException()
class CameraNotAvailableException : Exception()
