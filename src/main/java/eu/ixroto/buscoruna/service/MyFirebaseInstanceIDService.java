/*
 * Empty subclass that keeps FirebaseInstanceIdService's inherited behaviour unchanged.
 */
package eu.ixroto.buscoruna.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
