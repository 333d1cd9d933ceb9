package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class WebsphereDataStoreHelperTest {

    /** WebSphere builds the helper with the data source's properties and reads its metadata. */
    @Test
    void reportsCatalogReadOnlyAndKerberosOnly() {
        DataStoreHelperMetaData md = new WebsphereDataStoreHelper(new Properties()).getMetaData();
        assertTrue(md.isGetCatalogSupport());
        assertTrue(md.isReadOnlySupport());
        assertTrue(md.isKerberosSupport());
        assertFalse(md.isExtendedForUpdateSupport());
        assertFalse(md.isGetTypeMapSupport());
        assertFalse(md.isMultiplePartitionDBSupport());
        assertFalse(md.isSelectForUpdateSupport());
    }
}
