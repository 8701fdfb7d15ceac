/*
 * Empty class with no members and no supertype besides Object.
 */
package com.fentelor.xkms.client;

public class LocateException
{
}
