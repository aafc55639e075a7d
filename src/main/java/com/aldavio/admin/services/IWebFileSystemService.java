package com.aldavio.admin.services;

import com.aldavio.library.filesystem.IFileSystemService;

/**
 * This defines the admin aspects of files stored on the server.
 * 
 */
public interface IWebFileSystemService
		extends
			IAdminService,
			IFileSystemService
{
}
