package com.aldavio.admin.services;

/**
 * Marker interface for the admin services.
 * 
 */

public interface IAdminService
{

}
