/*
 * Tests the rights-document PDP. DefaultPDPProxy reads a Rights XML document of permissions and
 * answers a PDPRequestCollection with one response per request, in request order. It identifies
 * the user by a UsernameIDPrincipal. The second test drives PermissionCollection directly: "*"
 * matches any principal, resource or action, and names are matched regardless of case.
 */
package org.n52.security.service.pdp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import static org.junit.Assert.*;

import org.junit.Test;
import org.n52.security.authentication.principals.RolePrincipal;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;

public class DefaultPDPProxyTest {

    @Test
    public void permitsWhatTheRightsDocumentGrants() {
        // The only grant is GetMap on roads for the user alice.
        DefaultPDPProxy lPDP = new DefaultPDPProxy(new ByteArrayInputStream(("<Rights><Permission>"
                + "<Subject type=\"user\">alice</Subject><Resource>roads</Resource><Action>GetMap</Action>"
                + "</Permission></Rights>").getBytes()));
        Subject lAlice = new Subject();
        lAlice.getPrincipals().add(new UsernameIDPrincipal("alice"));
        PDPRequestCollection lRequests = new PDPRequestCollection();
        lRequests.add(new PDPRequest(new Target(lAlice, "roads", "GetMap")));
        lRequests.add(new PDPRequest(new Target(lAlice, "rivers", "GetMap")));
        // Responses come back in request order: roads is permitted, rivers has no grant and is
        // denied.
        Iterator lResponses = lPDP.request(lRequests).iterator();
        assertEquals(PDPResponse.PERMIT, ((PDPResponse) lResponses.next()).getDecision());
        assertEquals(PDPResponse.DENY, ((PDPResponse) lResponses.next()).getDecision());

        Subject lAnonymous = new Subject();
        // A RolePrincipal named alice does not count as the user; without a UsernameIDPrincipal
        // the request throws instead of answering Deny.
        lAnonymous.getPrincipals().add(new RolePrincipal("alice"));
        lRequests = new PDPRequestCollection();
        lRequests.add(new PDPRequest(new Target(lAnonymous, "roads", "GetMap")));
        try {
            lPDP.request(lRequests);
            fail();
        } catch (DecisionProcessingException e) {
            // expected: no UsernameIDPrincipal
        }
    }

    @Test
    public void wildcardPermissionsMatchAnyPrincipalResourceOrAction() {
        Permission lAnyRoleMaps = new Permission("*", "*", "GetMap");
        Permission lAdminAll = new Permission("admin", "roads", "*");
        PermissionCollection lPermissions = new PermissionCollection("p", new ArrayList());
        // lAdminAll is added first, so it is checked before lAnyRoleMaps.
        lPermissions.addPermission(lAdminAll);
        lPermissions.addPermission(lAnyRoleMaps);
        Set lGuest = Collections.singleton(new RolePrincipal("guest"));
        // lAdminAll fails on the role, while lAnyRoleMaps matches guest through "*" and matches
        // "getmap" against GetMap regardless of case.
        assertSame(lAnyRoleMaps, lPermissions.getPermission(lGuest, "rivers", "getmap"));
        // Neither permission fits: one needs the admin role, the other needs GetMap, so the result
        // is null rather than a denial.
        assertNull(lPermissions.getPermission(lGuest, "roads", "GetFeatureInfo"));
        // A single principal is accepted as well; ROADS matches roads regardless of case, and "*"
        // accepts GetFeatureInfo.
        assertSame(lAdminAll, lPermissions.getPermission(new RolePrincipal("admin"), "ROADS", "GetFeatureInfo"));
    }
}
