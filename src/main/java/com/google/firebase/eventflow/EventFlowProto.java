/*
 * Builds the protobuf file descriptor for a set of event-flow message types once, during class
 * initialization, and exposes it along with a descriptor and field accessor table for each
 * message. The static block parses the embedded serialized descriptor against four dependency
 * files. It captures the resulting root through an assigner callback, then looks up each message
 * type by position and pairs it with the camel-case names its accessor table uses. Every
 * per-message field is package-private and is set inside that block.
 */
package com.google.firebase.eventflow;

/**
 * Holds only static state; each field below is written once while the class initializes and is
 * only read afterwards.
 */
public final class EventFlowProto {
  /**
   * Descriptor and accessor table pairs follow for ten top-level message types plus one nested
   * params entry. Each descriptor is fetched from the built file descriptor by index, and each
   * table is built from that descriptor.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Provider_descriptor;
  /**
   * Because it is static final, it must be assigned exactly once in the static block; the compiler
   * rejects a second assignment or any path that leaves it unset.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Provider_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_RequiredPermissions_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_RequiredPermissions_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_IAMPermissionCheck_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_IAMPermissionCheck_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_EventType_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_EventType_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Trigger_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Trigger_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Flow_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Flow_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Processor_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Processor_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Event_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Event_fieldAccessorTable;
  /**
   * Describes the entry type nested inside Event, with Key and Value names in its table, rather
   * than a top-level type of the file.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_Event_ParamsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_Event_ParamsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_EndUser_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_EndUser_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_firebase_eventflow_EventFlowConfig_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_firebase_eventflow_EventFlowConfig_fieldAccessorTable;
  /**
   * Not final because it is written from inside the anonymous assigner's method, and a static
   * final field may only be assigned in its declaration or in a static initializer. It stays null
   * until the build call below runs the assigner.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the file, split into several string constants that the build call
    // joins before parsing; each constant is itself a concatenation of literals. The get(n)
    // indices used below follow the order in which messages are declared in this data, so adding,
    // removing or reordering a message here means renumbering those calls.
    String[] descriptorData = {
      "\n%firebase/eventflow/proto/common.proto\022" +
          "\022firebase.eventflow\032\031google/protobuf/any." +
          "proto\032\033google/protobuf/empty.proto\032\034google" +
          "/protobuf/struct.proto\032\037google/protobuf/" +
          "timestamp.proto\"\345\001\n\010Provider\022\014\n\004name\030\001 \001(" +
          "\t\022\024\n\014display_name\030\002 \001(\t\022\020\n\010identity\030\003 \001" +
          "(\t\022\032\n\022default_event_type\030\004 \001(\t\022E\n\024requir" +
          "ed_permissions\030\005 \001(\0132\'.firebase.eventflo" +
          "w.RequiredPermissions\022\032\n\022event_provider_" +
          "uri\030\006 \001(\t\022\017\n\007service\030\007 \001(\t\022\023\n\013api_ver",
          "sion\030\010 \001(\t\"z\n\023RequiredPermissions\022;\n\tiam" +
          "_check\030\001 \001(\0132&.firebase.eventflow.IAMPer" +
          "missionCheckH\000\022\026\n\016allowed_scopes\030\002 \003(\tB\016" +
          "\n\faccess_check\":\n\022IAMPermissionCheck\022\017\n\007" +
          "service\030\001 \001(\t\022\023\n\013permissions\030\002 \003(\t\"2\n\tEve" +
          "ntType\022\014\n\004name\030\001 \001(\t\022\027\n\017event_data_type\030" +
          "\002 \001(\t\"=\n\007Trigger\022\022\n\nevent_type\030\001 \001(\t\022\020\n\010" +
          "resource\030\002 \001(\t\022\014\n\004path\030\003 \001(\t\"\250\001\n\004Flow\022\014\n" +
          "\004name\030\001 \001(\t\022,\n\007trigger\030\002 \001(\0132\033.firebase." +
          "eventflow.Trigger\022\026\n\014pubsub_topic\030\003 \001(\tH\000" +
          "\022\027\n\017event_processor\030\004 \001(\t\022&\n\010metadata\030\005 \001",
          "(\0132\024.google.protobuf.AnyB\013\n\ttransport\"A\n\t" +
          "Processor\022\014\n\004name\030\001 \001(\t\022\024\n\014display_name\030" +
          "\002 \001(\t\022\020\n\010identity\030\003 \001(\t\"\310\003\n\005Event\022\020\n\010even" +
          "t_id\030\001 \001(\t\022-\n\ttimestamp\030\013 \001(\0132\032.google.p" +
          "rotobuf.Timestamp\022\022\n\nevent_type\030\002 \001(\t\022\020\n" +
          "\010resource\030\003 \001(\t\022\014\n\004path\030\004 \001(\t\0225\n\006params\030" +
          "\005 \003(\0132%.firebase.eventflow.Event.ParamsE" +
          "ntry\022/\n\rnot_supported\030\006 \001(\0132\026.google.prot" +
          "obuf.EmptyH\000\0221\n\017unauthenticated\030\010 \001(\0132\026." +
          "google.protobuf.EmptyH\000\022/\n\010end_user\030\t \001(\013" +
          "2\033.firebase.eventflow.EndUserH\000\022\031\n\017servi" +
          "ce_account\030\n \001(\tH\000\022\"\n\004data\030\007 \001(\0132\024.googl" +
          "e.protobuf.Any\032-\n\013ParamsEntry\022\013\n\003key\030\001 \001(" +
          "\t\022\r\n\005value\030\002 \001(\t:\0028\001B\020\n\016authentication\"K" +
          "\n\007EndUser\022\'\n\006claims\030\001 \001(\0132\027.google.protob" +
          "uf.Struct\022\027\n\017service_account\030\002 \001(\t\"v\n\017Ev" +
          "entFlowConfig\022/\n\tproviders\030\001 \003(\0132\034.fireb" +
          "ase.eventflow.Provider\0222\n\013event_types\030\002 \003" +
          "(\0132\035.firebase.eventflow.EventTypeB7\n\035com." +
          "google.firebase.eventflowB\016EventFlowProt" +
          "oP\001\242\002\003FIRb\006proto3"
    };
    // Callback that receives the fully built root descriptor; storing it in the static field is
    // what lets getDescriptor() return non-null for the lookups below.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
            @Override
            public com.google.protobuf.ExtensionRegistry assignDescriptors(
                com.google.protobuf.Descriptors.FileDescriptor root) {
                EventFlowProto.descriptor = root;
                // Returning null tells the builder that no extension registry is needed, so the
                // data is not parsed a second time for extensions.
                return null;
            }
        };
    // Parses the joined data, resolves references against the four dependency descriptors passed
    // in, and then hands the result to the assigner. Any file the data refers to must appear in
    // this array, or the build fails.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.google.protobuf.StructProto.getDescriptor(),
          com.google.protobuf.TimestampProto.getDescriptor(),
        }, assigner);
    // This must run after the build call, because getDescriptor() returns the field set by the
    // assigner; called earlier, it would return null and fail here with a NullPointerException.
    // Index 0 is the first top-level message type.
    internal_static_firebase_eventflow_Provider_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are matched by position against the message's fields and then its oneofs. Each
    // name is the camel-case stem of the generated accessors, for example Name for getName and
    // setName. A name list that falls out of step with the descriptor breaks reflective field
    // access.
    internal_static_firebase_eventflow_Provider_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Provider_descriptor,
              new String[] { "Name", "DisplayName", "Identity", "DefaultEventType", "RequiredPermissions", "EventProviderUri", "Service", "ApiVersion", });
    internal_static_firebase_eventflow_RequiredPermissions_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_firebase_eventflow_RequiredPermissions_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_RequiredPermissions_descriptor,
              new String[] { "IamCheck", "AllowedScopes", "AccessCheck", });
    internal_static_firebase_eventflow_IAMPermissionCheck_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_firebase_eventflow_IAMPermissionCheck_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_IAMPermissionCheck_descriptor,
              new String[] { "Service", "Permissions", });
    internal_static_firebase_eventflow_EventType_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_firebase_eventflow_EventType_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_EventType_descriptor,
              new String[] { "Name", "EventDataType", });
    internal_static_firebase_eventflow_Trigger_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_firebase_eventflow_Trigger_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Trigger_descriptor,
              new String[] { "EventType", "Resource", "Path", });
    internal_static_firebase_eventflow_Flow_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_firebase_eventflow_Flow_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Flow_descriptor,
              new String[] { "Name", "Trigger", "PubsubTopic", "EventProcessor", "Metadata", "Transport", });
    internal_static_firebase_eventflow_Processor_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_firebase_eventflow_Processor_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Processor_descriptor,
              new String[] { "Name", "DisplayName", "Identity", });
    internal_static_firebase_eventflow_Event_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Event has the longest list, at twelve names. Its table must stay in step with the Event
    // message class, whose accessors are resolved by these names when the table is first
    // initialized.
    internal_static_firebase_eventflow_Event_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Event_descriptor,
              new String[] { "EventId", "Timestamp", "EventType", "Resource", "Path", "Params", "NotSupported", "Unauthenticated", "EndUser", "ServiceAccount", "Data", "Authentication", });
    // Taken from Event's nested types rather than the file's, so it depends on the Event
    // descriptor assigned just above; get(0) is Event's first nested type.
    internal_static_firebase_eventflow_Event_ParamsEntry_descriptor =
      internal_static_firebase_eventflow_Event_descriptor.getNestedTypes().get(0);
    internal_static_firebase_eventflow_Event_ParamsEntry_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_Event_ParamsEntry_descriptor,
              new String[] { "Key", "Value", });
    // This is index 8, right after Event at 7, because the numbering counts only top-level message
    // types; the nested entry above takes no slot.
    internal_static_firebase_eventflow_EndUser_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_firebase_eventflow_EndUser_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_EndUser_descriptor,
              new String[] { "Claims", "ServiceAccount", });
    internal_static_firebase_eventflow_EventFlowConfig_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_firebase_eventflow_EventFlowConfig_fieldAccessorTable = new
              com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
              internal_static_firebase_eventflow_EventFlowConfig_descriptor,
              new String[] { "Providers", "EventTypes", });
    com.google.protobuf.AnyProto.getDescriptor();
    com.google.protobuf.EmptyProto.getDescriptor();
    com.google.protobuf.StructProto.getDescriptor();
    com.google.protobuf.TimestampProto.getDescriptor();
  }
  /**
   * Callers outside this class reach it only after the static block has completed, so they get the
   * non-null root set by the assigner. Inside the block, it is non-null only once the build call
   * has run.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
}
