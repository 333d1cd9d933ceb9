package com.zallevia.jsql;

import com.zallevia.jsql.buffer.IDataReader;

import java.sql.SQLWarning;
import java.util.concurrent.Executor;

/**
 * This class provides structure for storing  {@link JSQLConnection} object properties.
 * To build an object, use JSQLConnectionProperties.Builder() method.
 * <pre>
 * Example: 
 * JSQLConnectionProperties prop = JSQLConnectionProperties.Builder().setAutoCommitMode(false).setNetworkTimeout(50000).build();
 * </pre>
 */
class JSQLConnectionProperties {
    
   /**
    * Values are set only through the Builder, which writes these fields directly. Fields left
    * unset keep Java defaults: false, 0 or null.
    */
   private String applicationName;
   private boolean autoCommitMode;
   private String catalog;
   private Executor executor;
   private int holdability;
   private IDataReader inputData;
   private long inputBufferIndex;
   private int networkTimeout;
   private int nextTransactionIsolationLevel;
   private boolean readOnly;
   private long receivedSize;
   private String schema;
   private SQLWarning warnings;
   private int transactionIsolationLevel; 

    
    /**
     * Get the value of applicationName 
     *
     * @return the value of applicationName
     */
    public String getApplicationName(){
        return this.applicationName;
    }
        
    /**
     * Get the value of autoCommitMode 
     *
     * @return the value of autoCommitMode
     */
    public boolean getAutoCommitMode(){
        return this.autoCommitMode;
    }
        
    /**
     * Get the value of catalog 
     *
     * @return the value of catalog
     */
    public String getCatalog(){
        return this.catalog;
    }
        
    /**
     * Get the value of executor 
     *
     * @return the value of executor
     */
    public Executor getExecutor(){
        return this.executor;
    }
        
    /**
     * Get the value of holdability 
     *
     * @return the value of holdability
     */
    public int getHoldability(){
        return this.holdability;
    }
        
    /**
     * Get the value of inputData 
     *
     * @return the value of inputData
     */
    public IDataReader getInputData(){
        return this.inputData;
    }
        
    /**
     * Get the value of inputBufferIndex 
     *
     * @return the value of inputBufferIndex
     */
    public long getInputBufferIndex(){
        return this.inputBufferIndex;
    }
        
    /**
     * Get the value of networkTimeout 
     *
     * @return the value of networkTimeout
     */
    public int getNetworkTimeout(){
        return this.networkTimeout;
    }
        
    /**
     * Get the value of nextTransactionIsolationLevel 
     *
     * @return the value of nextTransactionIsolationLevel
     */
    public int getNextTransactionIsolationLevel(){
        return this.nextTransactionIsolationLevel;
    }
        
    /**
     * Get the value of readOnly 
     *
     * @return the value of readOnly
     */
    public boolean getReadOnly(){
        return this.readOnly;
    }
        
    /**
     * Get the value of receivedSize 
     *
     * @return the value of receivedSize
     */
    public long getReceivedSize(){
        return this.receivedSize;
    }
        
    /**
     * Get the value of schema 
     *
     * @return the value of schema
     */
    public String getSchema(){
        return this.schema;
    }
        
    /**
     * Get the value of warnings 
     *
     * @return the value of warnings
     */
    public SQLWarning getWarnings(){
        return this.warnings;
    }
        
    /**
     * Get the value of transactionIsolationLevel 
     *
     * @return the value of transactionIsolationLevel
     */
    public int getTransactionIsolationLevel(){
        return this.transactionIsolationLevel;
    }
        
    /**
     * Builder for building properties object
     */
    class Builder {
        /**
         * The private constructor means builders come only from the static Builder() factory.
         */
        private Builder(){}
        public Builder setApplicationName(String val){
            applicationName = val;
            return this;
        }
        public Builder setAutoCommitMode(boolean val){
            autoCommitMode = val;
            return this;
        }
        public Builder setCatalog(String val){
            catalog = val;
            return this;
        }
        public Builder setExecutor(Executor val){
            executor = val;
            return this;
        }
        public Builder setHoldability(int val){
            holdability = val;
            return this;
        }
        public Builder setInputData(IDataReader val){
            inputData = val;
            return this;
        }
        public Builder setInputBufferIndex(long val){
            inputBufferIndex = val;
            return this;
        }
        public Builder setNetworkTimeout(int val){
            networkTimeout = val;
            return this;
        }
        public Builder setNextTransactionIsolationLevel(int val){
            nextTransactionIsolationLevel = val;
            return this;
        }
        public Builder setReadOnly(boolean val){
            readOnly = val;
            return this;
        }
        public Builder setReceivedSize(long val){
            receivedSize = val;
            return this;
        }
        public Builder setSchema(String val){
            schema = val;
            return this;
        }
        public Builder setWarnings(SQLWarning val){
            warnings = val;
            return this;
        }
        public Builder setTransactionIsolationLevel(int val){
            transactionIsolationLevel = val;
            return this;
        }
        public JSQLConnectionProperties build(){
            // This returns the enclosing object itself, not a copy. Calling build() again gives
            // the same instance, and later setter calls on the builder change the already-built
            // object.
            return JSQLConnectionProperties.this;
        }
    }
    
    /**
     * Each call starts a fresh properties object, so separate builders never share state.
     */
    public static Builder Builder(){
        JSQLConnectionProperties obj = new JSQLConnectionProperties();
        return obj.new Builder();
    }
}
