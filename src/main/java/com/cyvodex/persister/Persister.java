package com.cyvodex.persister;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.persister.schemas.RecordSchema;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Class to efficiently persist objects that conform to a defined schema into
 * the corresponding IRIS globals and indices.
 * <p>
 * {@code Persister} class, an object stream-based IRIS data load facility, is used in applications
 * that read data from external sources and store it into IRIS globals and indices.
 * The {@code Persister} class implements {@link Closeable} interface, so creating a persister inside a
 * try-with-resources block flushes the buffer at the end.
 */
public class Persister implements Closeable {

  /**
   * Accepted values of indexMode; getIndexOption turns them into indexOpt. persistObject and
   * persistObjectKey compare indexOpt against these constants, so their numeric order matters.
   */
  static public final int INDEX_MODE_DEFAULT = -1;
  static public final int INDEX_MODE_DEFERRED = 0;
  static public final int INDEX_MODE_IMMEDIATE = 2;

  /**
   * The value used, if the {@code bufferSize} parameter is not provided to
   * {@code Persister} creation methods.
   *
   */
  static public final int DEFAULT_BUFFER_SIZE = 32000;



  private final PersisterBuffer buffer;
  private final int bufferSize;
  private final String functionCode;
  private final ListWriter headerSuffix;
  private final int indexOpt;
  private final Mapper mapper;
  private final long persisterFunction;
  private final SchemaManager schemaManager;
  private final IrisSerialization serialization;
  /**
   * Chosen once at construction: ServerFoi if the server has a compiled %FOI.Server class,
   * otherwise ServerApi.
   */
  private ServerIo server;
  private Long startTime;
  private final IrisWriter writer;

  /**
   * Create a new {@code Persister} object with the default buffer size.
   * @param schemaManager The {@link SchemaManager} instance to be used to obtain schema details
   * and write load the data
   * @param schema Schema definition for the class to be persisted
   * @param indexMode If not INDEX_MODE_DEFAULT, indicates the indexes to be built with deferred persistence
   * @return a new {@code Persister} object with {@code bufferSize} equal to {@code DEFAULT_BUFFER_SIZE}.
   */
  public static Persister createPersister(SchemaManager schemaManager, RecordSchema schema, int indexMode){
    return new Persister(schemaManager, schema, indexMode, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Create a new {@code Persister} object.
   * @param schemaManager The {@link SchemaManager} instance to be used to obtain schema details
   * and write load the data
   * @param schema Schema definition for the class to be persisted
   * @param indexMode If not INDEX_MODE_DEFAULT, indicates the indexes to be built with deferred persistence
   * @return a new {@code Persister} object
   */
  public static Persister createPersister(SchemaManager schemaManager, RecordSchema schema, int indexMode, int bufferSize){
    return new Persister(schemaManager, schema, indexMode, bufferSize);
  }

  Persister (SchemaManager schemaManager, RecordSchema schema, int indexMode, int bufferSize) throws PersisterException {
    try {
      // The schema is mapped onto itself by field name, so records are written in the schema's own
      // field layout.
      this.mapper = MapperBuilder.builder().mapFrom(schema).mapTo(schema).mapFieldsByName().build();
      this.serialization = IrisSerialization.getIrisSerialization(schema,schemaManager);
      // Checked only when assertions are enabled.
      assert (serialization != null);
      this.schemaManager = schemaManager;
      this.server = this.createServerIo();

      // Order matters. The function code depends on indexOpt, the header suffix depends on both,
      // and the numeric function is looked up from the code.
      this.indexOpt = this.serialization.getIndexOption(indexMode);
      this.functionCode = new String(this.serialization.getPersisterFunction(false,indexOpt));
      this.headerSuffix = serialization.generateBufferHeaderSuffix(this.functionCode, this.indexOpt);
      this.persisterFunction = IrisSerialization.functionMap.get(this.functionCode);
      // Function numbers above 441 need DirectLoad authorization. The check runs before any buffer
      // is created.
      if (persisterFunction > 441 && !schemaManager.isDirectLoadAuthorized()  ) {
        throw new PersisterException(PersisterMessage.SECURITY_DIRECT_LOAD_NOT_AUTHORIZED);
      }
      this.bufferSize = bufferSize;
      this.buffer = new PersisterBuffer(this.persisterFunction, bufferSize, schemaManager.connection, this.headerSuffix);
      this.writer = new IrisWriter(mapper,serialization);
      this.startTime = System.currentTimeMillis();
    }
    catch (JsonProcessingException | SQLException ex) {
      throw new PersisterException(ex);
    }
  }

  /**
   * Add a data record to the buffer.
   * @param object the new object to be added
   * @synchronized
   */
  public synchronized void add(Record object) {
    ListWriter vList = PersisterBuffer.getListWriter();
    writer.write(object,vList);
    // Below 448 nothing is buffered. Each record is sent to the server at once through
    // persistObject, so add and insert act alike here.
    if (persisterFunction < IrisSerialization.XEP_SSND) {
      persistObject(vList, false);
    }
    else {
      buffer.add(vList);
    }
    // Recycling clears the writer and may hand it to another thread, so vList must not be used
    // after this.
    PersisterBuffer.recycleListWriter(vList);
  }

  /**
   * Add a serialized object to the buffer
   * @param serial    The serialized object to be added
   * @synchronized
   */
  public synchronized void add(ListWriter serial){
    buffer.add(serial);
  }

  /**
   * Add a serialized object to the passed buffer
   * @param serial    The serialized object to be added
   */
  public void add(ListWriter serial, PersisterBuffer localBuffer){
    // Not synchronized. A local buffer must be used by one thread at a time.
    localBuffer.add(serial);
  }

  /**
   * Add multiple serialized objects to the buffer
   * @param  serial   multiple serialized objects to be added
   * @synchronized
   */
  public synchronized void add(ListWriter[] serial){
    for (ListWriter serialized:serial) {
      this.buffer.add(serialized);
    }
  }

  /**
   * Add multiple objects to the buffer
   * @param  objects   multiple objects to be added
   * @synchronized
   */
  public synchronized void add(Record[] objects){
    writer.write(objects, buffer);
  }

  /**
   * Add multiple objects to the passed buffer
   * @param  objects   multiple objects to be added
   */
  public void add(Record[] objects, PersisterBuffer localBuffer){
    writer.write(objects, localBuffer);
  }

  /**
   * Add multiple objects to the passed buffer
   * @param  objects   multiple objects to be added
   */
  public void add(List<Record> objects, PersisterBuffer localBuffer){
    writer.write(objects, localBuffer);
  }

  /**
   * Add multiple serialized objects to the passed buffer
   * @param  serial   multiple serialized objects to be added
   * @synchronized
   */
  public synchronized void add(ListWriter[] serial, PersisterBuffer localBuffer) {
    for (ListWriter serialized : serial) {
      localBuffer.add(serialized);
    }
  }

  /**
   * Add multiple objects to the buffer
   * @param  data   multiple objects to be inserted
   * @synchronized
   */
  public synchronized void add(Object[][] data){
    add(data, buffer);
  }

  /**
   * Add multiple objects to the passed buffer
   * @param  data   multiple objects to be inserted
   */
  public void add(Object[][] data, PersisterBuffer localBuffer){
    writer.write(data, localBuffer);
  }

  /**
   * A separate buffer with the same function, size, connection and header suffix, meant for one
   * worker thread. Use the overloads that take a PersisterBuffer to add, flush or report on it.
   */
  public PersisterBuffer createLocalBuffer () {
    return new PersisterBuffer(this.persisterFunction, bufferSize, schemaManager.connection, this.headerSuffix);
  }

  /**
   * With a queue, full buffers are put on bufferQueue instead of being sent. Whoever takes from
   * the queue must send them.
   */
  public PersisterBuffer createLocalBuffer(LinkedBlockingQueue<BufferWrite> bufferQueue) {
    return new PersisterBuffer(this.persisterFunction, bufferSize, schemaManager.connection, this.headerSuffix, bufferQueue);
  }

  /**
   * All later server calls go through the returned ServerIo, so Persister code is the same for
   * either server side.
   */
  public ServerIo createServerIo () throws SQLException {
    if (schemaManager.iris.classMethodBoolean("%Dictionary.CompiledClass","%ExistsId",SchemaManager.FOI_SERVER_CLASS)) {
      return new ServerFoi(schemaManager.iris);
    }
    else {
      return new ServerApi(schemaManager.iris);
    }
  }

  /**
   * Delete all objects from a persistent class extent using IRIS server.
   */
  public void deleteExtent () {
    // Removes every object of the target type, named by its full name, not only what this
    // persister wrote.
    schemaManager.deleteIrisExtent(mapper.getTargetType().name.getFull());
  }

  /**
   * Delete an object from a persistent class extent using IRIS server.
   * @param id the ID of the object to delete
   */
  public void delete(Long id){
    schemaManager.iris.classMethodStatusCode(serialization.serverMasterClass,"%DeleteId", id);
  }

  /**
   * Delete an object from a persistent class extent using IRIS server.
   * @param id the ID of the object to delete
   */
  public void delete(String id){
    schemaManager.iris.classMethodStatusCode(serialization.serverMasterClass,"%DeleteId", id);
  }

  /**
   * Flushes the buffer by writing the contents to the backend
   * @synchronized
   */
  public synchronized void flush(){
    buffer.write();
  }

  /**
   * Flushes the passed buffer by writing the contents to the backend
   */
  public void flush(PersisterBuffer localBuffer){
    localBuffer.write();
  }

  /**
   * Add and flushes a single object
   * @param  object       The object to be inserted
   * @synchronized
   */
  public synchronized void insert(Record object){
    ListWriter vList = PersisterBuffer.getListWriter();
    writer.write(object,vList);
    if (persisterFunction < IrisSerialization.XEP_SSND) {
      persistObject(vList,false);
    }
    else {
      buffer.addAndWrite(vList);
    }
    PersisterBuffer.recycleListWriter(vList);
  }

  /**
   * Add and flushes a single object
   * @param  object       The object to be inserted
   * @synchronized
   */
  public synchronized void insert(Object[] object){
    insert(new ArrayRecord(object,mapper.getTargetType()));
  }

  /**
   * Add and flushes a single object
   * @param  object       The object to be inserted
   * @synchronized
   */
  public synchronized void insert(Map<String,Object> object){
    insert(new MapRecord(object,mapper.getTargetType()));
  }

  /**
   * Add multiple objects to the buffer, and flush after insertion.
   * @param  data         The objects to be inserted
   * @synchronized
   */
  public synchronized void insert(Object[][] data){
    insert(data,buffer);
  }
  /**
   * Add multiple objects to the passed buffer, and flush after insertion.
   * @param  data         The objects to be inserted
   */
  public void insert(Object[][] data, PersisterBuffer localBuffer){
    writer.write(data, localBuffer);
    // Sends what is in localBuffer now and starts it again with a fresh header.
    this.flush(localBuffer);
  }

  /**
   * Add multiple objects to the buffer, and flush after insertion.
   * @param  data         The objects to be inserted
   * @synchronized
   */
  public synchronized void insert(Map<String,Object>[] data){
    writer.write(data, buffer);
    this.flush();
  }

  /**
   * Add multiple objects to the buffer, and flush after insertion.
   * @param  data         The objects to be inserted
   * @synchronized
   */
  public synchronized void insert(Record[] data){
    writer.write(data, buffer);
    this.flush();
  }

  /**
   * Add multiple objects to the buffer, and flush after insertion.
   * @param  data         The objects to be inserted
   * @synchronized
   */
  public synchronized <R extends Record, T> void insert(BiFunction<T,RecordSchema,R> factory, Stream<T> data){
    // Each element is turned into a record by factory with the target schema and then passed to
    // add(Record). Below function 448 each one is therefore sent as it arrives. The stream is
    // consumed here, and the final flush sends whatever is left in the buffer.
    RecordSchema schema = mapper.getTargetType();
    data
      .map(d -> factory.apply(d, schema))
      .forEach(this::add);
    this.flush();
  }

  /**
   * Return serialized object without an IRIS server connection
   * @param  value       The object to be serialized
   */
  public ListWriter serialize(Object[] value){
    // A new ListWriter, not taken from the pool, so the caller may keep it. No server call is
    // made.
    ListWriter buffer = new ListWriter();
    writer.write(new ArrayRecord(value,mapper.getTargetType()),buffer);
    return buffer;
  }

  /**
   * Return serialized object without an IRIS server connection
   * @param  value       The object to be serialized
   */
  public ListWriter serialize(Map<String,Object> value){
    ListWriter buffer = new ListWriter();
    writer.write(new MapRecord(value,mapper.getTargetType()),buffer);
    return buffer;
  }

  /**
   * Return serialized object without an IRIS server connection
   * @param  value       The object to be serialized
   */
  public ListWriter serialize(Record value){
    ListWriter buffer = new ListWriter();
    writer.write(value,buffer);
    return buffer;
  }

  /**
   * Wait for deferred indexing to complete
   */
  public final boolean waitForIndexing(){
    // A null response means deferred indexing finished. Any other response is raised as an error,
    // so the method never returns false.
    String response = server.functionString("WaitForIndexing",serialization.getServerMasterClass());
    if (response != null) {
      throw new PersisterException(String.format(PersisterMessage.DEFERRED_INDEX_BUILD_ERROR,response));
    }
    return true;
  }

  @Override
  public void close () {
    // Only flushes the main buffer. The buffer and its connection are not closed here.
    this.flush();
  }

  /**
   * Report the performance statistics of this buffer
   */
  public void reportStatistics(){
    this.reportStatistics(this.buffer);
  }

  /**
   * Report the performance statistics of a local buffer
   */
  public void reportStatistics(PersisterBuffer localBuffer){
    getStatistics(localBuffer).reportStatistics();
  }

  /**
   * Return a {@code PersisterStatistics} object from the current buffer
   * @return {@code PersisterStatistics}.
   */
  public PersisterStatistics getStatistics(){
    return getStatistics(this.buffer);
  }

  /**
   * Return a {@code PersisterStatistics} object from a local buffer
   * @return {@code PersisterStatistics}
   *
   */
  public PersisterStatistics getStatistics(PersisterBuffer localBuffer) {
    long stopTime = System.currentTimeMillis();
    long[] currentStats = localBuffer.getStatistics();
    // Each report is relative to the last reset. For example, a buffer at {500, 80000, 4} with a
    // base of {200, 30000, 1} reports {300, 50000, 3}. getStatistics returns a new array, so
    // subtracting in place leaves the buffer counters untouched.
    for (int ptr = 0; ptr < 3; ptr++) {
      currentStats[ptr] -= localBuffer.baseStatistics[ptr];
    }
    return new PersisterStatistics(startTime, stopTime, currentStats);
  }

  /**
   * Reset the performance statistics of current buffer
   */
  public synchronized void resetStatistics(){
    this.resetStatistics(this.buffer);
  }

  /**
   * Reset the performance statistics of a local buffer
   */
  public void resetStatistics(PersisterBuffer localBuffer) {
    // Also restarts the elapsed-time clock, so rates are measured from this point.
    localBuffer.baseStatistics = localBuffer.getStatistics();
    this.startTime = System.currentTimeMillis();
  }


  /**
   * The server entry name is "write" + "Array" or "Object" + the function code. For code C with
   * isArray false, that gives writeObjectC.
   */
  private synchronized void persistObject(ListWriter vList, boolean isArray) {
    String functionName = "write"
        + ((isArray) ? "Array" : "Object")
        + this.functionCode;
    // Codes starting with 'S' are sent without a key degree. All other codes go through
    // persistObjectKey, which adds serialization.keyDegree.
    if (functionCode.charAt(0) == 'S') {
      // Index options below INDEX_MODE_IMMEDIATE target the global name; immediate indexing
      // targets the server master class. nodeCount is passed only when it is not 1, which changes
      // the argument list.
      if (this.indexOpt < INDEX_MODE_IMMEDIATE) {
        if (serialization.nodeCount == 1) {
          server.callApiVoid(functionName,vList.getData(),serialization.globalName,this.indexOpt);
        }
        else {
          server.callApiVoid(functionName,vList.getData(),serialization.globalName,serialization.nodeCount,this.indexOpt);
        }
      }
      else {
        if (serialization.nodeCount == 1) {
          server.callApiVoid(functionName,vList.getData(),serialization.getServerMasterClass(),this.indexOpt);
        }
        else {
          server.callApiVoid(functionName,vList.getData(),serialization.getServerMasterClass(),serialization.nodeCount,this.indexOpt);
        }
      }
    }
    else {
      persistObjectKey(functionName, vList);
    }
  }


  private void persistObjectKey(String functionName, ListWriter vList) {
    // Here only INDEX_MODE_DEFERRED targets the global. Every other indexOpt goes to the server
    // master class.
    if (this.indexOpt == INDEX_MODE_DEFERRED) {
      if (serialization.nodeCount == 1) {
        server.callApiVoid(functionName,vList.getData(),serialization.globalName,serialization.keyDegree,this.indexOpt);
      }
      else {
        server.callApiVoid(functionName,vList.getData(),serialization.globalName,serialization.keyDegree,serialization.nodeCount,this.indexOpt);
      }
    }
    else {
      if (serialization.nodeCount == 1) {
        server.callApiVoid(functionName,vList.getData(),serialization.getServerMasterClass(),serialization.keyDegree,this.indexOpt);
      }
      else {
        server.callApiVoid(functionName,vList.getData(),serialization.getServerMasterClass(),serialization.keyDegree,serialization.nodeCount,this.indexOpt);
      }
    }
  }



  /**
   * Sends calls to the %apiXEP routine, with the tag as the entry label.
   */
  class ServerApi implements ServerIo {

    private final IRIS iris;

    @Override
    public IRIS getIris() {
      return iris;
    }

    ServerApi (IRIS iris) {
      this.iris = iris;
    }

    @Override
    public void callApiXEP(String tag, Object ...args) {
      final String error = iris.functionString(tag, "%apiXEP", args);
      // A null or empty string means success. Any other text becomes the exception message.
      if (error != null && !error.equals("")) {
        throw new PersisterException(error);
      }
    }

    @Override
    public void callApiVoid(String tag, Object ...args) {
      // No result is returned, so no error string is checked.
      iris.procedure(tag,"%apiXEP", args);
    }

    @Override
    public Boolean functionBoolean(String tag, Object ...args) {
      return iris.functionBoolean(tag,"%apiXEP", args);
    }

    @Override
    public byte[] functionBytes(String tag, Object ...args) {
      return iris.functionBytes(tag,"%apiXEP", args);
    }

    @Override
    public Long  functionLong(String tag, Object ...args) {
      return iris.functionLong(tag,"%apiXEP", args);
    }

    @Override
    public String functionString(String tag, Object ...args) {
      return iris.functionString(tag,"%apiXEP", args);
    }

    @Override
    public byte[] getBytes(String globalName, Object ...subscripts) {
      return iris.getBytes(globalName, subscripts);
    }
  }



  /**
   * The same operations as ServerApi, sent as class methods of %FOI.Server, with the tag as the
   * method name.
   */
  class ServerFoi implements ServerIo {

    private final IRIS iris;

    @Override
    public IRIS getIris()
    {
      return iris;
    }

    ServerFoi (IRIS iris) {
      this.iris = iris;
    }

    @Override
    public void callApiXEP(String tag, Object ...args) {
      final String error = iris.classMethodString(SchemaManager.FOI_SERVER_CLASS, tag, args);
      if (error != null && !error.equals("")) {
        throw new PersisterException(error);
      }
    }

    @Override
    public void callApiVoid(String tag, Object ...args) {
      iris.classMethodVoid(SchemaManager.FOI_SERVER_CLASS,tag, args);
    }

    @Override
    public Boolean functionBoolean(String tag, Object ...args) {
      return iris.classMethodBoolean(SchemaManager.FOI_SERVER_CLASS,tag, args);
    }

    @Override
    public byte[] functionBytes(String tag, Object ...args) {
      return iris.classMethodBytes(SchemaManager.FOI_SERVER_CLASS,tag, args);
    }

    @Override
    public Long  functionLong(String tag, Object ...args) {
      return iris.classMethodLong(SchemaManager.FOI_SERVER_CLASS,tag, args);
    }

    @Override
    public String functionString(String tag, Object ...args) {
      return iris.classMethodString(SchemaManager.FOI_SERVER_CLASS,tag, args);
    }

    @Override
    public byte[] getBytes(String globalName, Object ...subscripts) {
      return iris.getBytes(globalName, subscripts);
    }
  }

  /**
   * The server operations Persister uses, independent of which server side answers them.
   */
  interface ServerIo {

    /**
     * returns database connection for supported operations
     */
    IRIS getIris();

    /**
     * Call API class. Throw exception, if returned string is not empty.
     */
    void callApiXEP (String tag, Object ...args);

    /**
     * Call API class method
     */
    void callApiVoid(String tag, Object ...args);

    /**
     * Call API class method returning boolean result
     */
    Boolean functionBoolean(String tag, Object ...args);

    /**
     * Call API class method returning raw bytes representation of result
     */
    byte[] functionBytes(String tag, Object ...args);

    /**
     * Call API class method returning long
     */
    Long  functionLong(String tag, Object ...args);

    /**
     * Call API class method returning string
     */
    String functionString(String tag, Object ...args);

    /**
     * Get raw bytes from global on server
     */
    byte[] getBytes(String globalName, Object ...subscripts);
  }


}
