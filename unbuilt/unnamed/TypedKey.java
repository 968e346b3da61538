package unnamed;

public final class TypedKey {
    public final KeyConfig config;
    public final Object value;
    public final KeyType type;

    public TypedKey(Object value, KeyType type, KeyConfig config) {
        this.value = value;
        this.type = type;
        this.config = config;
    }

    public final KeyConfig getConfig() {
        return this.config;
    }

    public final Object getValue() {
        return this.value;
    }

    public final KeyType getType() {
        return this.type;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The types are compared first, so areEquivalent is only reached when both keys have equal
        // types; the config must also match.
        return (obj instanceof TypedKey) && Checks.areEqual(this.type, ((TypedKey) obj).type) && this.type.areEquivalent(this.value, ((TypedKey) obj).value) && Checks.areEqual(this.config, ((TypedKey) obj).config);
    }

    public int hashCode() {
        // type hash times 31 plus the type's hash of the value, times 31, plus the config hash;
        // equal keys match only if hashOf agrees with areEquivalent.
        return (((this.type.hashCode() * 31) + this.type.hashOf(this.value)) * 31) + this.config.hashCode();
    }
}
