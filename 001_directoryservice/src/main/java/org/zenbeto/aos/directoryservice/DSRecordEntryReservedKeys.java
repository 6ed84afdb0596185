/*
 * Fixed set of nine key names, each available as a string through name().
 */
package org.zenbeto.aos.directoryservice;

public enum DSRecordEntryReservedKeys {
    RecordID,
    CreationTime,
    UpdateTime,
    RecordOwner,
    Handle,
    Name,
    AgentOwnerHandle,
    ServiceIdentifier,
    ServiceInterface
}
