import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
import com.zallevia.jsql.WebsphereDataStoreHelper;

import java.util.Properties;

/*
 * Does WebSphere's part for the driver's data-store helper: builds it with the data source's
 * properties, as the application server does, and prints the capabilities it reports.
 */
public class ExampleWebsphereHelper {
	public static void main(String[] args) {
		Properties props = new Properties();
		props.setProperty("serverName", "localhost");
		DataStoreHelperMetaData md = new WebsphereDataStoreHelper(props).getMetaData();
		System.out.println("getCatalog:          " + md.isGetCatalogSupport());
		System.out.println("readOnly:            " + md.isReadOnlySupport());
		System.out.println("kerberos:            " + md.isKerberosSupport());
		System.out.println("extendedForUpdate:   " + md.isExtendedForUpdateSupport());
		System.out.println("getTypeMap:          " + md.isGetTypeMapSupport());
		System.out.println("multiplePartitionDB: " + md.isMultiplePartitionDBSupport());
		System.out.println("selectForUpdate:     " + md.isSelectForUpdateSupport());
	}
}
