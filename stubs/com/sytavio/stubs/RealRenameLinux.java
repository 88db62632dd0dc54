package com.sytavio.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host stand-in: under Robolectric android.system.Os.rename does nothing, so this shadow of
 * libcore.io.Linux renames for real and keeps the rest of Robolectric's own ShadowLinux.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RealRenameLinux extends ShadowLinux {

  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    }
  }
}
