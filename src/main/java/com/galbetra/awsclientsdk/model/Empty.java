/*
 * Declares a memberless model class, used as the return type of the client's folder and item
 * operations.
 */
package com.galbetra.awsclientsdk.model;

/**
 * Only the implicit public no-argument constructor exists.
 */
public class Empty {
}
