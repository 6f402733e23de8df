/*
 * Runs a pairing handshake for one phone at a time. A five-minute invitation lets start show a
 * six-digit code through notify, approve with that code issues a token and a remembered secret,
 * and poll hands them over. Later, resume or admit can reconnect the phone. auth then checks every
 * request against the token, the bound IP and a 30-second idle window, all under the instance
 * lock.
 */
package org.minerix.launcher

import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

internal class MirrorPairing(private val clock:()->Long,private val notify:(String,String)->Unit) {
    val session:String
    var invitation:String=""; private set
    private var expires:Long; private var request="";private var nonce="";private var code="";private var pendingUntil=0L;private var approved=false
    private var token="";private var activeIp="";private var lastSeen=0L
    private var lastNumber=0L;private val commands=linkedSetOf<String>();private var trustedLoad:()->String={""};private var trustedSave:(String)->Unit={};private var remembered=""
    /**
     * The session id is fixed for the life of the instance. The invitation is valid for 300000 ms
     * from construction.
     */
    init{session=ByteArray(16).also(SecureRandom()::nextBytes).let(CloudCrypto::b64);invitation=CloudCrypto.b64(CloudCrypto.randomKey());expires=clock()+300000}
    @Synchronized fun trust(load:()->String,save:(String)->Unit){trustedLoad=load;trustedSave=save}
    /**
     * A token that is no longer connected is dropped first so that pairing can start again. The
     * require fails if the invite is wrong or expired, the nonce is not 43 URL-safe characters, or
     * a live token exists.
     */
    @Synchronized fun start(invite:String,phoneNonce:String,name:String):JSONObject{if(token.isNotEmpty()&&!connected())disconnect();require(validInvite(invite)&&Regex("[A-Za-z0-9_-]{43}").matches(phoneNonce)&&token.isEmpty())
        // Within the 90-second window, a repeat call with the same phone nonce gets the same
        // request and code.
        if(request.isNotEmpty()&&clock()<pendingUntil){require(nonce==phoneNonce);return JSONObject().put("request",request).put("code",code)}
        // The code is zero-padded, so 4217 becomes "004217".
        request=CloudCrypto.b64(ByteArray(16).also(SecureRandom()::nextBytes));nonce=phoneNonce;code=SecureRandom().nextInt(1_000_000).toString().padStart(6,'0');pendingUntil=clock()+90000;approved=false
        // Disallowed characters are stripped before the name reaches notify, so "Ana's <Pixel>"
        // becomes "Anas Pixel".
        val label=name.replace(Regex("[^a-zA-Z0-9 ._-]"),"").take(50).ifBlank{"Android phone"};notify(label,code)
        return JSONObject().put("request",request).put("code",code)}
    /**
     * A wrong or late code is ignored silently. A denial zeroes pendingUntil, so every later poll
     * fails its require.
     */
    @Synchronized fun approve(expectedCode:String,allow:Boolean){if(code!=expectedCode||clock()>=pendingUntil)return;approved=allow;if(allow){remembered=CloudCrypto.b64(CloudCrypto.randomKey());trustedSave(remembered);token=CloudCrypto.b64(CloudCrypto.randomKey())}else pendingUntil=0}
    /**
     * The first approved poll binds activeIp, and polls from any other IP then throw.
     */
    @Synchronized fun poll(invite:String,id:String,phoneNonce:String,ip:String):JSONObject{require(validInvite(invite)&&request==id&&nonce==phoneNonce&&clock()<pendingUntil);if(!approved)return JSONObject().put("pending",true);require(activeIp.isEmpty()||activeIp==ip);activeIp=ip;lastSeen=clock();return JSONObject().put("token",token).put("session",session).put("remember",remembered)}
    private val resumptions=linkedSetOf<String>()
    @Synchronized fun resume(nonce:String,proof:String,ip:String):JSONObject{
        require(nonce.matches(Regex("[A-Za-z0-9_-]{43}"))&&nonce !in resumptions)
        val secret=trustedLoad();require(secret.length==43&&equal(proof,MirrorProof.sign(secret,session,nonce)));return admit(nonce,ip)}
    @Synchronized fun admit(nonce:String,ip:String):JSONObject{
        // Each nonce is accepted once per instance. The set is never cleared, and admission
        // requires fewer than 128 stored nonces.
        require(nonce.matches(Regex("[A-Za-z0-9_-]{43}"))&&nonce !in resumptions&&(!connected()||activeIp==ip));require(resumptions.size<128);resumptions+=nonce
        disconnect();token=CloudCrypto.b64(CloudCrypto.randomKey());activeIp=ip;lastSeen=clock();return JSONObject().put("token",token).put("session",session)}
    /**
     * A successful check moves lastSeen forward, so requests sent at least every 30 s keep the
     * token alive.
     */
    @Synchronized fun auth(value:String?,ip:String)=token.isNotEmpty()&&clock()-lastSeen<=30000&&ip==activeIp&&equal(value.orEmpty(),"Bearer $token").also{if(it)lastSeen=clock()}
    /**
     * A repeated id returns false instead of throwing. A new id must carry a number above the last
     * one, and only the newest 128 ids are remembered.
     */
    @Synchronized fun command(id:String,number:Long):Boolean{require(id.matches(Regex("[A-Za-z0-9_-]{16,64}"))&&number>0);if(id in commands)return false;require(number>lastNumber);lastNumber=number;commands+=id;if(commands.size>128)commands.remove(commands.first());return true}
    @Synchronized fun disconnect(){token="";activeIp="";lastSeen=0;pendingUntil=0;approved=false;lastNumber=0;commands.clear()}
    fun expired()=clock()>expires
    @Synchronized fun connected()=token.isNotEmpty()&&activeIp.isNotEmpty()&&clock()-lastSeen<=30000
    @Synchronized fun refreshInvitation(){require(!connected());disconnect();request="";nonce="";code="";invitation=CloudCrypto.b64(CloudCrypto.randomKey());expires=clock()+300000}
    private fun validInvite(value:String)=!expired()&&equal(value,invitation)
    private fun equal(a:String,b:String)=MessageDigest.isEqual(a.toByteArray(),b.toByteArray())
}
