// Stand-in for the ProgressionAPI plug-in: the service type for custom items; nothing here calls its members.
package de.branotor.progressionapi.item;

public interface CustomItemService {}
