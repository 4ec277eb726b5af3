package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Clase estática para realizar las conexiones al servidor mediante WebServices SOAP. Se necesita
 * proporcionar un objeto SOAPMethod para identificar que vamos a llamar y establecer los
 * parámetros correctos, si fuera necesario. Esta llamada se realizara automáticamente sin bloquear
 * el hilo principal, por lo que la vista no se quedara bloqueada.
 */
public class SOAPPetition {
    /**
     * Identificador para la depuración
     */
    private static final String TAG = SOAPPetition.class.getSimpleName();
    /**
     * Namespace del servidor
     */
    public static final String SOAP_NAMESPACE = "http://tempuri.org/";
    /**
     * Tiempo máximo de espera de la petición antes de declararla como fallida por timeout.
     */
    public static final int TIMEOUT = 60000;

    /**
     * Inicia el proceso de llamada al servicio
     * @param context El contexto, necesario para algunos datos
     * @param callback Clase método necesaria para obtener el resultado.
     * @param soapMethod Método del WebService que vamos a llamar
     * @param properties Propiedades necesarias para el método
     */
    public static void execute(Context context, SOAPPetitionCallback callback,
                               SOAPMethod soapMethod, Map<String, Object> properties)  {

        // Iniciamos la tarea asíncrona
        new SOAPPetitionTask(context, callback, soapMethod, properties).execute();
    }

    /**
     * Tarea asíncrona para la llamada al WebService
     */
    private static class SOAPPetitionTask extends AsyncTask<Void, Void, SoapObject> {

        /**
         * Every field is set once in the constructor. A task instance serves a single call,
         * because AsyncTask allows execute() only once.
         */
        private SOAPPetitionCallback callback;
        private SOAPMethod soapMethod;
        private Map<String, Object> propertiesMap;
        private Context context;
        HttpTransportSE httpTransportSE;

        /**
         * Constructor
         * @param context Contexto necesario para algunas llamadas del sistema
         * @param callback Clase necesaria para devolver el resultado.
         * @param soapMethod Identificador del método SOAP a llamar
         * @param properties Lista de propiedades necesarias para el método SOAP
         */
        public SOAPPetitionTask(Context context, SOAPPetitionCallback callback,
                                SOAPMethod soapMethod, Map<String,Object> properties) {

            this.callback = callback;
            this.soapMethod = soapMethod;
            this.propertiesMap = properties;
            this.context = context;
        }

        /**
         * Método que se ejecutará en background. Realiza la llamada, y si no hay problemas
         * obtiene el xml de respuesta procesado
         * @param params Parámetros innecesarios para el correcto funcionamiento en esta
         *               implementación
         * @return La respuesta del servidor, o null si la llamada falló
         */
        @Override
        protected SoapObject doInBackground(Void... params) {

            // Declaramos el objeto de llamada SOAP
            SoapObject request = new SoapObject(SOAP_NAMESPACE, soapMethod.getName());

            // Declaramos el envelope el formato de requesta realizar, en este caso se
            // utiliza 110, compatible con sobre de datos de .NET que es el servidor
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 write the request in the form a .NET service expects. SOAP 1.1
            // goes with the SOAPAction header sent by call().
            envelope.dotNet = true;
            envelope.encodingStyle = "UTF-8";

            // Si se tiene un token de acceso, lo añadimos como cabecera de la llamada
            String token = UserManager.getInstance(context).getToken();
            // Without a stored token the request carries no SOAP header at all. headerOut is then
            // left unset instead of holding an empty array.
            if (token != null) {
                envelope.headerOut = new Element[1];
                envelope.headerOut[0] = getTokenHeaderElement(token);
            }

            // Creamos una lista de PropertyInfo completa con la info
            List<PropertyInfo> properties = new ArrayList<>();
            // Common properties are added before the caller's ones, so they always come first in
            // the body. A caller key with the same name is appended as a second element and does
            // not replace the first.
            properties.addAll(getCommonsPropertyInfo());

            // Se añaden las propiedades a la llamada SOAP
            for (PropertyInfo property : properties)
                request.addProperty(property);
            // Keys must be Strings or the cast throws. The caller's map is emptied as it is read,
            // so it must support Iterator.remove and cannot be reused for another call afterwards.
            if (propertiesMap != null && !propertiesMap.isEmpty()) {
                Iterator it = propertiesMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    request.addProperty((String) pairs.getKey(), pairs.getValue());
                    it.remove();
                }
            }

            // Se añade el request como body de la información XML
            envelope.setOutputSoapObject(request);

            // Declaración de la conexión mediante HTTP SOAP, y el timeout acordado
            httpTransportSE = new HttpTransportSE(soapMethod.getUrl(), TIMEOUT);
            // Forces this exact XML declaration, with a lowercase utf-8 encoding, at the top of
            // the request.
            httpTransportSE.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            SoapObject response = null;

            // debug must be enabled before call() so ksoap2 keeps responseDump, which is logged
            // when the response cannot be parsed. Only IOException and XmlPullParserException are
            // caught here. Both leave response null, which becomes onSOAPPetitionFail.
            try {
                // Realizamos la llamada
                httpTransportSE.debug = true;
                httpTransportSE.call(SOAP_NAMESPACE + soapMethod.getName(), envelope);
                // Obtenemos la respuesta parseada del servidor
                response = (SoapObject) envelope.getResponse();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.d(TAG, httpTransportSE.responseDump);
                e.printStackTrace();
            }

            // Se devuelve la respuesta a la función post si la hay
            return response;
        }

        /**
         * Función que se llama una vez finalizada la ejecución doInBackgroun. Si obtenemos como
         * resultado algo que no sea null, se avisará a la clase que llamo mediante el SOAPCallback
         * y se devuelve la respuesta SoapObject. Si no, se comunicará a la clase que llamo el
         * error con onSOAPPetitionFail
         * @param soapObject Respuesta del servidor o null si la llamada falló
         */
        @Override
        protected void onPostExecute(SoapObject soapObject) {
            // A null here covers both caught exceptions. The caller always gets the same fixed
            // message, not the underlying cause.
            if (soapObject != null)
                callback.onSOAPPetitionCompleted(soapObject);
            else
                callback.onSOAPPetitionFail("Error en la llamada");
        }

        /**
         * Propiedades comunes para todas las llamadas
         * @return Lista de PropertyInfo con las propiedades comunes
         */
        private List<PropertyInfo> getCommonsPropertyInfo() {
            List<PropertyInfo> commonsProperties = new ArrayList<>();

            // Versión de la aplicación
            PropertyInfo appMobileVersion = new PropertyInfo();
            appMobileVersion.setName(EventellingApplication.APP_MOBILE_VERSION);
            appMobileVersion.setType(PropertyInfo.INTEGER_CLASS);
            appMobileVersion.setValue(EventellingApplication.APP_MOBILE_VERSION_VALUE);
            commonsProperties.add(appMobileVersion);

            // Indica que es una llamada de dispositivo móvil
            PropertyInfo appMobileTypeId = new PropertyInfo();
            appMobileTypeId.setName(EventellingApplication.APP_MOBILE_TYPE_ID);
            appMobileTypeId.setType(PropertyInfo.INTEGER_CLASS);
            appMobileTypeId.setValue(2);
            commonsProperties.add(appMobileTypeId);

            // Añade el ID de registro para el push
            PropertyInfo appMobilePushId = new PropertyInfo();
            appMobilePushId.setName(EventellingApplication.APP_MOBILE_PUSH_ID);
            appMobilePushId.setType(PropertyInfo.STRING_CLASS);
            appMobilePushId.setValue(UserManager.getInstance(context).getGCMRegId());
            commonsProperties.add(appMobilePushId);

            // Añade el identificador único del dispositivo
            PropertyInfo appMobileDeviceId = new PropertyInfo();
            appMobileDeviceId.setName(EventellingApplication.APP_MOBILE_DEVICE_ID);
            appMobileDeviceId.setType(PropertyInfo.STRING_CLASS);
            appMobileDeviceId.setValue(Util.getUniqueId(context));
            commonsProperties.add(appMobileDeviceId);

            // Establecemos el lenguaje que queremos que nos devuelva el servidor el servidor
            PropertyInfo cultureInfo = new PropertyInfo();
            cultureInfo.setName(EventellingApplication.CULTURE_INFO);
            cultureInfo.setType(PropertyInfo.STRING_CLASS);
            // Only the ISO language code is sent, without a country: a Spanish locale for Spain
            // gives "es".
            cultureInfo.setValue(Locale.getDefault().getLanguage());
            commonsProperties.add(cultureInfo);

            // Clave única para obtener información personalizada en nuestro servidor
            PropertyInfo userDataUniqueKey = new PropertyInfo();
            userDataUniqueKey.setName(EventellingApplication.USER_DATA_UNIQUE_ID);
            userDataUniqueKey.setType(PropertyInfo.STRING_CLASS);
            userDataUniqueKey.setValue(EventellingApplication.USER_DATA_UNIQUE_ID_VALUE);
            commonsProperties.add(userDataUniqueKey);

            return commonsProperties;
        }

        /**
         * Params para las llamadas que necesitan tener autenticación como cabecera, se la añadimos
         * como elemento de la cabecera SOAP
         * @param token Token de acceso del usuario
         * @return Element con las propiedades añadidas para añadir a las cabeceras de las llamadas
         */
        @NonNull
        private Element getTokenHeaderElement(String token) {
            // Builds AppMobileSoapHeader in the tempuri namespace, with one child AppMobileGuid
            // that holds the token text.
            Element sessionHeader = new Element();
            sessionHeader.setNamespace(SOAP_NAMESPACE);
            sessionHeader.setName("AppMobileSoapHeader");
            // Binds the empty prefix to the namespace, so the header is written with a default
            // namespace declaration instead of a prefixed name.
            sessionHeader.setPrefix("", SOAP_NAMESPACE);
            // The attribute value is the two quote characters themselves, not an empty string.
            sessionHeader.setAttribute(null, "MyAttribute", "\"\"");

            Element appMobileGuid = new Element();
            appMobileGuid.setName("AppMobileGuid");
            appMobileGuid.addChild(Element.TEXT, token);
            sessionHeader.addChild(Element.ELEMENT,appMobileGuid);
            return sessionHeader;
        }
    }

    /**
     * Interfaz que deben implementar las clases que necesiten el resultado de la llamada SOAP.
     */
    public interface SOAPPetitionCallback {
        /**
         * Evento que se llama una vez el resultado nos trae información en el objeto
         * @param soapObject Información parseada del resultado SOAP
         */
        void onSOAPPetitionCompleted(SoapObject soapObject);

        /**
         * Evento que se llama cuando ha fallado la conexión con el servicio SOAP. Esto significa
         * que no hemos conseguido comunicarnos con el servicio.
         * @param result Mensaje de error
         */
        void onSOAPPetitionFail(String result);
    }
}
