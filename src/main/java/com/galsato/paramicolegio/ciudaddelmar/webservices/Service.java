package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Es la clase base que deben extender todas las clases que implementan métodos de webservices.
 * Esta clase implementa funcionalidades comunes.
 */
public abstract class Service implements SOAPPetition.SOAPPetitionCallback {

    private static final String TAG = Service.class.getSimpleName();
    /**
     * Protected so subclasses can use it, for example to reach UserManager when building
     * parameters.
     */
    protected Context context;

    /**
     * Constructor base
     * @param context Contexto necesario para la llamada, tiene funcionalidades necesarias, y así
     *                las clases hijas no pueden tener variables con acceso privado.
     */
    public Service(Context context) {
        this.context = context;
    }

    // Métodos con funcionalidad común
    /**
     * EStablece una llamada para la petición del SOAPPetition.
     * @param soapMethod Método al que apunta la petición
     * @param properties Lista de propiedades que se necesitan
     */
    protected void execute(SOAPMethod soapMethod, Map<String, Object> properties) {
        SOAPPetition.execute(context, this, soapMethod, properties);
    }

    /**
     * Evento que nos avisará para que se procese el resultado por parte del servicio. Se
     * comprueba si hay un error común en la petición y se redirige la petición.
     * @param soapObject Información parseada del resultado SOAP
     */
    @Override
    public void onSOAPPetitionCompleted(SoapObject soapObject) {
        // A response counts as an error only when it has an ErrorMessage property. Reading a
        // missing property throws, and any exception here sends the object on to connectionResult
        // instead.
        try {
            String error = soapObject.getProperty("ErrorMessage").toString();
            connectionError(error);
        } catch (Exception e) {
            connectionResult(soapObject);
        }
    }

    /**
     * Evento que se llama cuando ha fallado la conexión con el servicio SOAP. Esto significa
     * que no hemos conseguido comunicarnos con el servicio.
     * @param result Mensaje de error
     */
    @Override
    public void onSOAPPetitionFail(String result) {
        // Transport failures and server-reported errors both end in connectionError, so subclasses
        // handle them in one place.
        connectionError(result);
    }

    /**
     * Evento que lo llama el servicio una vez obtenido un resultado SOAP
     * @param soapObject XMl resultado parseado en forma de objeto
     */
    abstract protected void connectionResult(SoapObject soapObject);

    /**
     * Evento que se activa cuando hay algún error en el resultado del servicio
     * @param error Error indicado por el servicio
     */
    abstract protected void connectionError(String error);

}
