// Stand-in for the ProgressionAPI plug-in: the service type for identifying items; nothing here calls its members.
package de.branotor.progressionapi.item;

public interface ItemIdentityService {}
