/*
 * Groups CA certificates by subject principal into insertion-ordered sets and compares indexes by
 * that grouping.
 */
package security.trust

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import javax.security.auth.x500.X500Principal

class TrustedCaIndex {
    // Map from subject X500Principal to the set of certificates with that subject.
    val certsByPrincipal: LinkedHashMap<X500Principal, LinkedHashSet<X509Certificate>>

    constructor(vararg caCerts: X509Certificate) {
        val map = LinkedHashMap<X500Principal, LinkedHashSet<X509Certificate>>()
        for (cert in caCerts) {
            val subject = cert.subjectX500Principal
            val set = map.getOrPut(subject) { LinkedHashSet() }
            // A certificate passed twice is stored once, as decided by its equals. No arguments
            // give an empty map.
            set.add(cert)
        }
        certsByPrincipal = map
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // Map equality ignores insertion order, so indexes built from the same certificates in any
        // order compare equal.
        return other is TrustedCaIndex &&
                other.certsByPrincipal == this.certsByPrincipal
    }

    override fun hashCode(): Int {
        return certsByPrincipal.hashCode()
    }

}
