// A caller of the library: reads the Base64 licence text from a file and checks it for a product.
// Usage: java -cp "target/classes:target/dependency/*" examples/CheckLicense.java PRODUCT license.b64
import com.evrevio.license.License;

import java.nio.file.Files;
import java.nio.file.Path;

public class CheckLicense {
    public static void main(String[] args) throws Exception {
        License license = License.getLicenseFromString(args[0], Files.readString(Path.of(args[1])));
        if (license == null) {
            System.out.println("The licence data could not be read.");
            return;
        }
        license.dump();
    }
}
