/*
 * Holds the protobuf schema for the locate-IP request and response messages and their service,
 * built once from serialized descriptor data when the class loads. The static block parses that
 * data into a file descriptor. It then takes each message type by index and pairs it with a field
 * accessor table used for reflective field access. getDescriptor exposes the result to the message
 * classes and to the gRPC descriptor suppliers.
 */
package net.dratenix.geoip.protobuf;

public final class Locateip {
  private Locateip() {}

  /**
   * No extensions are declared, so there is nothing to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // Delegates to the lite overload, which does the empty registration.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_locateip_LocateIpRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_locateip_LocateIpRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_locateip_LocateIpResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_locateip_LocateIpResponse_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Static variable that stores the file descriptor for this .proto file
   */
  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    // Serialized schema parsed by the protobuf runtime. Any change to it must stay consistent with
    // the message indexes and field names used below.
    String[] descriptorData = {
      "\n\016locateip.proto\022\010locateip\"$\n\017LocateIpRe" +
      "quest\022\021\n\tipAddress\030\001 \001(\t\"\237\001\n\020LocateIpRes" +
      "ponse\022\023\n\013countryCode\030\001 \001(\t\022\023\n\013countryNam" +
      "e\030\002 \001(\t\022\014\n\004city\030\003 \001(\t\022\013\n\003cap\030\004 \001(\t\022\021\n\tco" +
      "ntinent\030\005 \001(\t\022\021\n\tlongitude\030\006 \001(\t\022\020\n\010lati" +
      "tude\030\007 \001(\t\022\016\n\006radius\030\010 \001(\t2T\n\017LocateIpSe" +
      "rvice\022A\n\010LocateIp\022\031.locateip.LocateIpReq" +
      "uest\032\032.locateip.LocateIpResponseB\037\n\033net." +
      "dratenix.geoip.protobufP\001b\006proto3"
    };
    // The empty array means no other descriptor files are passed in as dependencies.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 is the request type and index 1 the response type; these indexes follow message
    // declaration order in the schema.
    internal_static_locateip_LocateIpRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Accessor names are capitalized field names that the runtime maps to the message class's
    // generated methods, such as getIpAddress.
    internal_static_locateip_LocateIpRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_locateip_LocateIpRequest_descriptor,
        new java.lang.String[] { "IpAddress", });
    internal_static_locateip_LocateIpResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Lists eight response fields. The table is matched to the descriptor's fields by position, so
    // this order must follow the schema's field order.
    internal_static_locateip_LocateIpResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_locateip_LocateIpResponse_descriptor,
        new java.lang.String[] { "CountryCode", "CountryName", "City", "Cap", "Continent", "Longitude", "Latitude", "Radius", });
  }
}
