// Stand-in for cryptix.jce.provider.Cryptix: the served cryptix.provider.Cryptix under the name the code imports.
package cryptix.jce.provider;

public class Cryptix extends cryptix.provider.Cryptix
{
}
