// Stand-in for the host's reading of an APK archive under Robolectric, whose package manager parses
// the archive's package and version but not its signing certificates: a shadow (registered in
// robolectric.properties) that adds the signers of the APK's v1 (JAR) signature, read with the JDK.
package pm;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
    try (JarFile jar = new JarFile(path, true)) {
      CodeSigner[] signers = null;
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // An entry's signers are known once it has been read through, which checks its digest.
        try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
        CodeSigner[] own = entry.getCodeSigners();
        // As on a device, an entry without signers, or with others than the rest, fails the parse.
        if (own == null || (signers != null && !Arrays.equals(signers, own))) return null;
        signers = own;
      }
      info.signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++) {
        info.signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
      }
      return info;
    } catch (Exception e) {
      return null;
    }
  }
}
