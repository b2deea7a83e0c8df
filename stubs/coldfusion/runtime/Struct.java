// Stand-in for the host runtime's Struct, which can't be had here (see README).
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

/**
 * The runtime's structure: a map with case-insensitive keys
 */
public class Struct extends CaseInsensitiveMap
{
}
